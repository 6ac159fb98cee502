// Stand-in for androidx.appcompat's MenuBuilder (no registry serves it).
package menu;

import android.view.Menu;

public abstract class MenuBuilderWrapper implements Menu {
    public boolean dispatchStopped;

    public void stopDispatchingChanges() {
        dispatchStopped = true;
    }

    /**
     * Only clears the flag, unlike MenuBuilder, which then replays item changes held back while
     * stopped.
     */
    public void startDispatchingChanges() {
        dispatchStopped = false;
    }
}
