// Stand-in for androidx.core's WindowInsetsControllerCompat (no registry serves it).
package insets;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import app.bridge.ActionRunnable;

public final class KeyboardController {
    public final Impl impl;

    // Before API 30: focus the view, then ask the input method for it.
    public KeyboardController(Window window, View view) {
        impl = () -> {
            view.requestFocus();
            view.post(new ActionRunnable(view, false, 1));
        };
    }

    public KeyboardController(WindowInsetsController controller) {
        impl = () -> controller.show(WindowInsets.Type.ime());
    }

    public interface Impl {
        void showKeyboard();
    }
}
