// Stand-in for Material's sheet settle runnable holder (no registry serves it).
package sheet;

import android.view.View;

import androidx.activity.d_2;
import androidx.activity.j_2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class PendingHideTask {
    // SideSheetBehavior (run by d_2 case 10) or BottomSheetBehavior (j_2 case 10)
    public final Object behavior;
    public View child;
    public boolean scheduled;

    public PendingHideTask(Object behavior) {
        this.behavior = behavior;
    }

    // Posts one settle step for the child on the next frame, unless one is already waiting.
    public void hide(View child) {
        this.child = child;
        if (scheduled) return;
        scheduled = true;
        child.postOnAnimation(behavior instanceof BottomSheetBehavior ? new j_2(10, this) : new d_2(10, this));
    }
}
