/*
 * Holds what one toolbar side shows, a label, an icon or both, and the listener its clicks call.
 * Toolbar reads the label and icon during setup and the listener at each click.
 */
package com.dratara.base.tools;

import android.graphics.drawable.Drawable;

public class ToolbarButton {
    // OBJECTS
    private String label = null;
    private Drawable icon = null;
    private ToolbarButtonListener listener = null;

    // CONSTRUCTORS
    public ToolbarButton(String label, Drawable icon, ToolbarButtonListener onClickListener) {
        this.label = label;
        this.icon = icon;
        this.listener = onClickListener;
    }

    /**
     * Either the label or the icon may be null; Toolbar hides the view for a null one.
     */
    public ToolbarButton(String label, ToolbarButtonListener onClickListener)
    {
        this(label, null, onClickListener);
    }

    public ToolbarButton(Drawable icon, ToolbarButtonListener onClickListener)
    {
        this(null, icon, onClickListener);
    }

    // METHODS
    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public ToolbarButtonListener getOnClickListener() {
        return listener;
    }

    // INTERFACE
    public interface ToolbarButtonListener {
        public void onToolbarButtonClicked();
    }
}
