// Stand-in for androidx.core's ViewCompat.getWindowInsetsController (no registry serves it).
package insets;

import android.view.View;
import android.view.WindowInsetsController;

public final class InsetsLookup {
    public static KeyboardController controllerOf(View view) {
        WindowInsetsController controller = view.getWindowInsetsController();
        return controller == null ? null : new KeyboardController(controller);
    }
}
