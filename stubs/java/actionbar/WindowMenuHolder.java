// Stand-in for androidx.appcompat's ToolbarActionBar menu holder (no registry serves it).
package actionbar;

import android.view.Menu;
import android.view.Window;

public final class WindowMenuHolder {
    public final Window.Callback callback;
    private final Menu menu;

    public WindowMenuHolder(Window.Callback callback, Menu menu) {
        this.callback = callback;
        this.menu = menu;
    }

    public Menu getMenu() {
        return menu;
    }
}
