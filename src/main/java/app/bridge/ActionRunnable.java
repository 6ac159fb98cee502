/*
 * Runs one of two main-thread actions chosen by mode. Mode 0 treats target as a Context: it starts
 * the maps app's driving navigation, falls back to that app's launcher entry, and may post a
 * DelayedAction on NavDispatcher's handler. Any other mode treats target as a View and raises the
 * soft keyboard. follow3D means something different in each branch: after navigation it requests
 * the delayed follow-up, and for the keyboard it asks for a KeyboardController to be tried before
 * InputMethodManager.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import insets.InsetsLookup;
import insets.KeyboardController;

import control.DelayedAction;

import services.ServiceLookup;

/**
 * Two main-thread actions selected by {@code mode}: 0 opens Google Maps in driving mode,
 * any other value shows the soft keyboard for a view.
 */
public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean follow3D;

    public ActionRunnable(Object target, boolean follow3D, int mode) {
        this.mode = mode;
        this.target = target;
        this.follow3D = follow3D;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                Context ctx = (Context) this.target;
                // startActivity throws ActivityNotFoundException when nothing in that package
                // handles the navigation URI. The catch below then tries the package's plain
                // launch intent instead.
                try {
                    Uri threeDUri = Uri.parse("google.navigation:mode=d");
                    Intent intent = new Intent(Intent.ACTION_VIEW, threeDUri);
                    intent.setPackage("com.google.android.apps.maps");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ctx.startActivity(intent);
                    Toast.makeText(ctx, "Đã bật Lái xe 3D", Toast.LENGTH_SHORT).show();

                    if (this.follow3D) {
                        // Posts a follow-up 1200 ms later with code 4; the fallback path passes 5
                        // instead.
                        NavDispatcher.mainHandler.postDelayed(new DelayedAction(ctx, 4), 1200);
                    }
                } catch (Exception e) {
                    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
                    // getLaunchIntentForPackage returns null when the package is not installed;
                    // then nothing starts and no follow-up is posted.
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(launch);
                        if (this.follow3D) {
                            NavDispatcher.mainHandler.postDelayed(new DelayedAction(ctx, 5), 1200);
                        }
                    }
                }
                return;

            default:
                View v = (View) target;
                if (this.follow3D) {
                    KeyboardController controller;
                    // Below API 30 (R) the controller is built from the hosting Activity's window;
                    // from R on it is looked up from the view.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Walk the context wrappers up to the hosting Activity to reach its window
                        controller = null;
                        Context context = v.getContext();
                        // For example, a view whose context is a theme wrapper around an Activity
                        // takes one getBaseContext step to reach the Activity. The loop stops at
                        // the first Activity even when its window is null, and controller stays
                        // null if the chain holds no Activity.
                        while (context instanceof ContextWrapper) {
                            if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    controller = new KeyboardController(window, v);
                                }
                                break;
                            }
                            context = ((ContextWrapper) context).getBaseContext();
                        }
                    } else {
                        controller = InsetsLookup.controllerOf(v);
                    }
                    // A null controller, or follow3D false, falls through to InputMethodManager
                    // with SHOW_IMPLICIT.
                    if (controller != null) {
                        controller.impl.showKeyboard();
                        return;
                    }
                }

                InputMethodManager imm = ServiceLookup.get(v.getContext(), InputMethodManager.class);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
