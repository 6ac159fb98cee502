/*
 * When the dialog is dismissed, clears every callback and message queued on the held Handler and
 * resets GuardUtil.currentDialog to null.
 */
package app.bridge;

import android.content.DialogInterface;
import android.os.Handler;

public final class DismissCleanup implements DialogInterface.OnDismissListener {
    public final Handler handler;

    public DismissCleanup(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        // A null token removes all pending callbacks and messages on this handler, not just one
        // runnable.
        handler.removeCallbacksAndMessages(null);
        GuardUtil.currentDialog = null;
    }
}
