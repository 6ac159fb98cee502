// Stand-in for Material's SideSheetBehavior (no registry serves it).
package com.google.android.material.sidesheet;

import android.view.View;

import drag.DragHelper;

public class SideSheetBehavior {
    public DragHelper i;
    // state; 2 = settling
    public int h;
    public int targetState = 3;

    // Settling is over: take the target state.
    public void r(View child) {
        h = targetState;
        child.requestLayout();
    }
}
