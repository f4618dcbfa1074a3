/*
 * Binds a toolbar layout's label and its left and right controls, each a text button plus an icon,
 * to optional ToolbarButton descriptions. A null description hides both views of that side.
 * Otherwise the label or icon that is set is shown and forwards clicks to the button's listener,
 * and a null one is hidden. Both views of a side share a touch listener that dims the pair
 * together while pressed.
 */
package com.dratara.base.tools;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.base.R;

public class Toolbar implements View.OnTouchListener {
    // STATIC VARIABLES
    public static int IMAGE_SIZE_BACK_BTN = 24;

    // OBJECTS
    protected View viewToolbar;
    protected TextView tvLabel;
    protected Button bLeft, bRight;
    protected ImageView bIconLeft, bIconRight;


    // CONSTRUCTOR
    public Toolbar(View viewToolbar, String label)
    {
        this(viewToolbar, label, null, null);
    }

    public Toolbar(View viewToolbar, String label, ToolbarButton btnLeft, ToolbarButton btnRight)
    {
        this.viewToolbar = viewToolbar;
        // The layout must contain tvLabel, bLeft, bIconLeft, bRight and bIconRight, or the calls
        // below throw on a null view.
        this.tvLabel = viewToolbar.findViewById(R.id.tvLabel);
        this.tvLabel.setText(label);

        this.bLeft = viewToolbar.findViewById(R.id.bLeft);
        this.bIconLeft = viewToolbar.findViewById(R.id.bIconLeft);

        this.bRight = viewToolbar.findViewById(R.id.bRight);
        this.bIconRight = viewToolbar.findViewById(R.id.bIconRight);

        if(btnLeft == null)
        {
            this.bLeft.setVisibility(View.GONE);
            this.bIconLeft.setVisibility(View.GONE);
        }
        else
        {
            this.setupButton(btnLeft, this.bLeft, this.bIconLeft);
        }

        if(btnRight == null)
        {
            this.bRight.setVisibility(View.GONE);
            this.bIconRight.setVisibility(View.GONE);
        }
        else
        {
            this.setupButton(btnRight, this.bRight, this.bIconRight);
        }
    }


    // PRIVATE METHODS
    private void setupButton(final ToolbarButton btn, Button labelButton, ImageView iconView) {
        if(btn.getLabel() != null)
        {
            labelButton.setText(btn.getLabel());
            labelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn.getOnClickListener().onToolbarButtonClicked();
                }
            });
        }
        else
        {
            labelButton.setVisibility(View.GONE);
        }

        if(btn.getIcon() != null) {
            iconView.setImageDrawable(btn.getIcon());
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn.getOnClickListener().onToolbarButtonClicked();
                }
            });
        }
        else
        {
            iconView.setVisibility(View.GONE);
        }

        // The touch listener is attached even to a hidden view; onTouch returns false, so the
        // click listeners still receive the tap.
        labelButton.setOnTouchListener(this);
        iconView.setOnTouchListener(this);
    }


    // INTERFACE METHOD
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The partner view is found by comparing with the left-side fields; any other view counts
        // as the right side.
        Button labelButton = null;
        ImageView iconView = null;
        if(v instanceof Button) {
            labelButton = (Button) v;
            iconView = (labelButton == this.bLeft)?this.bIconLeft:this.bIconRight;
        }
        else if (v instanceof ImageView)
        {
            iconView = (ImageView)v;
            labelButton = (iconView == this.bIconLeft)?this.bLeft:this.bRight;
        }

        // Dims the label and icon of the touched side together to half opacity on press, and
        // restores both on release or cancel.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                labelButton.setAlpha(0.5f);
                iconView.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                labelButton.setAlpha(1f);
                iconView.setAlpha(1f);
                break;
        }

        return false;
    }
}
