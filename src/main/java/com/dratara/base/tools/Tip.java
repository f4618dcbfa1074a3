/*
 * Shows a tip view inside the activity's tipContainer. The constructor looks up the container,
 * fills in the title, text and close label, wires the close button to a fade-out, and finally adds
 * the view. A missing container throws before anything is added. The title can be changed later
 * through setTitle.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratara.base.R;

/**
 * A tip shown in the activity's tipContainer, with a title, a text and a close button that hides
 * it.
 */
public class Tip {
    /**
     * The fade length in milliseconds; the view stays in the container until the fade ends.
     */
    private static long HIDE_DURATION_MS = 300;

    protected Activity activity;
    protected View view;
    protected Button closeBtn;
    private ViewGroup container;
    private TextView tvTitle;

    public Tip(Activity activity, View view, String title, String text, String closeBtnText) throws LayoutContainerNotFoundException {
        this.activity = activity;
        this.view = view;
        this.container = activity.findViewById(R.id.tipContainer);
        if (this.container == null) {
            // Thrown before the view is touched, so a failed Tip leaves the activity unchanged.
            throw new LayoutContainerNotFoundException();
        }

        this.tvTitle = view.findViewById(R.id.tvTipTitle);
        setTitle(title);
        ((TextView)view.findViewById(R.id.tvTipText)).setText(text);
        this.closeBtn = view.findViewById(R.id.bTipClose);
        this.closeBtn.setText(closeBtnText);
        this.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimated();
            }
        });

        // Added last, so the tip first appears with its texts and listener already set.
        this.container.addView(view);
    }

    public void setTitle(String title) {
        this.tvTitle.setText(title);
    }

    /**
     * Fades the tip out, then removes it from the container.
     */
    public void hideAnimated() {
        // The view is removed only in the end action, so clicking close again during the fade
        // restarts the animation on a view that is still attached.
        view.animate().alpha(0f).setDuration(HIDE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                container.removeView(view);
            }
        });
    }
}
