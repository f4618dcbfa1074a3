/*
 * Extends the base tip with a second, action button found as bCustomAction in the tip's layout;
 * its text and click listener are set here, with the subclass itself as the listener. Subclasses
 * supply onClick and can pass their own layout through the second constructor, as long as that
 * layout contains bCustomAction.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dratara.base.R;

public abstract class TwoButtonTip extends Tip implements View.OnClickListener {
    protected Button actionBtn;

    public TwoButtonTip(Activity activity, String title, String text,
                        String actionBtnText, String closeBtnText) throws LayoutContainerNotFoundException {
        // Inflates the default tip_twobuttons layout without a parent and passes it to the second
        // constructor.
        this(activity, ((LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_twobuttons, null),
                title, text, actionBtnText, closeBtnText);
    }

    public TwoButtonTip(Activity activity, View layout, String title, String text,
                        String actionBtnText, String closeBtnText) throws LayoutContainerNotFoundException {
        super(activity, layout, title, text, closeBtnText);
        // Uses the view field inherited from Tip, so this lookup has to come after the super call.
        actionBtn = view.findViewById(R.id.bCustomAction);
        actionBtn.setText(actionBtnText);
        actionBtn.setOnClickListener(this);
    }
}
