package app.bridge;

import android.content.DialogInterface;

import com.pritevik.bridge.MainActivity;

/**
 * Dialog click listener that forwards the click to one of two MainActivity handlers,
 * chosen by {@code mode}.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ChoiceClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface d, int idx) {
        // mode 0 routes to the install handler and any other value to dismiss. The dialog's
        // button index is passed through unchanged.
        if (this.mode == 0) MainActivity.onUpdateDialogInstall(activity, d, idx);
        else MainActivity.onUpdateDialogDismiss(activity, d, idx);
    }
}
