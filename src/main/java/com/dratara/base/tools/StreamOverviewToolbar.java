/*
 * Sets up a toolbar whose right side carries two toggle-style buttons, inflated from
 * toolbar_streamoverview_buttons into frameLayoutRight. The base Toolbar handles the optional left
 * button, leaves the label empty and hides its own right button. A tap on either button first
 * highlights it and dims the other, then calls the listener passed in. setActiveButton applies the
 * same highlighting without calling a listener, for example to show the initial selection.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dratara.base.R;

public class StreamOverviewToolbar extends Toolbar {
    private Context context;
    private FrameLayout rightContainer;
    private Button leftButton, rightButton;

    public StreamOverviewToolbar(Context context, LayoutInflater inflater, View viewToolbar, ToolbarButton btnLeft,
                                 String leftBtnLabel, final View.OnClickListener leftBtnClickListener,
                                 String rightBtnLabel, final View.OnClickListener rightBtnClickListener) {
        // set the custom UI with the buttons into the right side of the toolbar
        super(viewToolbar, null, btnLeft, null);
        this.context = context;
        rightContainer = viewToolbar.findViewById(R.id.frameLayoutRight);
        // Inflated with no parent, so the root's layout attributes from the XML are ignored and
        // addView gives it the container's default layout params.
        View viewButtons = inflater.inflate(R.layout.toolbar_streamoverview_buttons, null);
        rightContainer.addView(viewButtons);

        // set left button
        leftButton = viewButtons.findViewById(R.id.button1);
        rightButton = viewButtons.findViewById(R.id.button2);
        leftButton.setText(leftBtnLabel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlighting runs before the caller's listener, so the new selection is already
                // drawn when that listener runs.
                StreamOverviewToolbar.this.highlightButton(
                        StreamOverviewToolbar.this.leftButton,
                        StreamOverviewToolbar.this.rightButton);
                leftBtnClickListener.onClick(v);
            }
        });

        // set right button
        rightButton.setText(rightBtnLabel);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StreamOverviewToolbar.this.highlightButton(
                        StreamOverviewToolbar.this.rightButton,
                        StreamOverviewToolbar.this.leftButton);
                rightBtnClickListener.onClick(v);
            }
        });
    }

    private void highlightButton(Button highlightBtn, Button dimBtn) {
        // set background
        highlightBtn.setBackgroundResource(R.drawable.toolbar_streamoverview_button_selected);
        dimBtn.setBackgroundResource(R.drawable.toolbar_streamoverview_button);

        // set text color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            highlightBtn.setTextColor(context.getColor(R.color.baseColorGold));
            dimBtn.setTextColor(Color.WHITE);
        } else {
            highlightBtn.setTextColor(ContextCompat.getColor(context, R.color.baseColorGold));
            dimBtn.setTextColor(Color.WHITE);
        }
    }

    /**
     * Only the look changes here; neither click listener is called.
     */
    public void setActiveButton(boolean leftButtonActive) {
        if (leftButtonActive) {
            this.highlightButton(this.leftButton, this.rightButton);
        }
        else {
            this.highlightButton(this.rightButton, this.leftButton);
        }
    }

}
