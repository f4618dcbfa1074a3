package com.dratara.base.tools;

/**
 * Thrown by Tip when the activity holds no tipContainer to show the tip in.
 */
public class LayoutContainerNotFoundException extends Exception {
    public LayoutContainerNotFoundException() {
        super("The activity has no view with the id tipContainer");
    }
}
