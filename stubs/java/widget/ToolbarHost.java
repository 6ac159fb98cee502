// Stand-in for an androidx.appcompat widget with a cached drawable state (no registry serves it).
package widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ToolbarHost extends FrameLayout {
    public int[] cachedState;

    public ToolbarHost(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
