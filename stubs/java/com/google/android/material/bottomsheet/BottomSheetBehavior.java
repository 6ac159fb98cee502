// Stand-in for Material's BottomSheetBehavior (no registry serves it).
package com.google.android.material.bottomsheet;

import android.view.View;

import drag.DragHelper;

public class BottomSheetBehavior {
    public DragHelper M;
    // state; 2 = settling
    public int L;
    public int targetState = 4;

    // Settling is over: take the target state.
    public void C(View child) {
        L = targetState;
        child.requestLayout();
    }
}
