// Stand-in for androidx.core's AutoScrollHelper (no registry serves it).
package autoscroll;

import android.view.View;
import android.widget.ListView;

public class ScrollerController {
    public final FlingAnimator flinger = new FlingAnimator();
    public final View view;
    public final ListView scrollTarget;
    public boolean running;
    public boolean needsStart;
    public boolean needsTouchCancel;

    public ScrollerController(View view, ListView scrollTarget) {
        this.view = view;
        this.scrollTarget = scrollTarget;
    }

    public boolean shouldAnimate() {
        return flinger.scale != 0 && scrollTarget.canScrollList(flinger.scale > 0 ? 1 : -1);
    }
}
