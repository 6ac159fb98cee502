// Stand-in for androidx.customview's ViewDragHelper (no registry serves it).
package drag;

import android.content.Context;
import android.view.View;
import android.widget.OverScroller;

import androidx.activity.j_2;

public class DragHelper {
    public final OverScroller scroller;
    public View captured;
    // 0 idle, 1 dragging, 2 settling
    public int state;

    public DragHelper(Context context) {
        scroller = new OverScroller(context);
    }

    public void setDragState(int state) {
        this.state = state;
    }

    // Moves the captured view one scroller step; true while settling goes on.
    public boolean continueSettling() {
        if (state != 2) return false;
        boolean more = scroller.computeScrollOffset();
        captured.offsetLeftAndRight(scroller.getCurrX() - captured.getLeft());
        captured.offsetTopAndBottom(scroller.getCurrY() - captured.getTop());
        if (!more) captured.post(new j_2(6, this));
        return more;
    }
}
