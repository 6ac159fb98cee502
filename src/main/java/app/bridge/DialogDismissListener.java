/*
 * Click handler that always dismisses its dialog; mode 0 also sets the shared
 * GuardUtil.snoozedUntil to thirty minutes from now, while any other mode only dismisses.
 */
package app.bridge;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DialogDismissListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // 1800_000 ms is 30 minutes, measured on the wall clock, so a change to the device
                // time shifts when the snooze ends.
                GuardUtil.snoozedUntil = System.currentTimeMillis() + 1800_000L;
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
