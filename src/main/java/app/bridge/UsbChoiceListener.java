/*
 * Button listener for the dialog shown when the USB has entries. Both modes call
 * SetupHelperView.copyToUsb with the same activity, tree Uri, status view and plate, differing
 * only in the final flag: true for mode 0, false otherwise. The dialog and which-button arguments
 * are ignored, so only the mode fixed at construction picks the behaviour.
 */
package app.bridge;

public final class UsbChoiceListener implements android.content.DialogInterface.OnClickListener {
    // 0: wipe the USB before copying, other: keep its data
    public final int mode;
    public final app.bridge.SetupHelperView owner;
    public final android.app.Activity activity;
    public final android.widget.TextView statusView;
    public final String plate;
    public final android.net.Uri uri;

    public UsbChoiceListener(int mode, android.app.Activity activity, android.net.Uri uri,
                             android.widget.TextView statusView, app.bridge.SetupHelperView owner,
                             String plate) {
        this.mode = mode;
        this.owner = owner;
        this.activity = activity;
        this.statusView = statusView;
        this.plate = plate;
        this.uri = uri;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                owner.copyToUsb(activity, uri, statusView, plate, true);
                break;
            default:
                owner.copyToUsb(activity, uri, statusView, plate, false);
                break;
        }
    }
}
