/*
 * Background worker run on its own thread, with the job fixed by the constructor used. Mode 0
 * requests a download link for the plate and encodes its payload as a QR bitmap. It then posts a
 * UiUpdateTask to show the QR, or an ErrorStatusRunnable on any exception. Mode 1 counts the
 * top-level entries of the picked USB tree through the document provider. It then posts a
 * UsbChoiceDialogTask with that count, which decides whether to copy at once or ask first. All UI
 * changes go through runOnUiThread.
 */
package app.bridge;

public final class PlateWorkTask implements Runnable {
    // 0: build the download QR code, 1: count the entries on the picked USB tree
    public final int mode;
    public final app.bridge.SetupHelperView owner;
    public final android.app.Activity activity;
    public final String plate;
    public final android.widget.TextView statusView;
    /**
     * Holds the QR ImageView in mode 0 or the tree Uri in mode 1.
     */
    public final Object target;

    public PlateWorkTask(app.bridge.SetupHelperView owner,
                         android.app.Activity activity,
                         String plate,
                         android.widget.ImageView qrView,
                         android.widget.TextView statusView) {
        this.mode = 0;
        this.owner = owner;
        this.activity = activity;
        this.plate = plate;
        this.target = qrView;
        this.statusView = statusView;
    }

    public PlateWorkTask(android.app.Activity activity,
                         android.net.Uri treeUri,
                         android.widget.TextView statusView,
                         app.bridge.SetupHelperView owner,
                         String plate) {
        this.mode = 1;
        this.owner = owner;
        this.activity = activity;
        this.target = treeUri;
        this.statusView = statusView;
        this.plate = plate;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                android.widget.ImageView qrView = (android.widget.ImageView) target;
                try {
                    android.graphics.Bitmap qr = nav.NavIntents.encodeQr(
                            (String) nav.NavIntents.requestDownloadLink(activity, plate).payload);
                    activity.runOnUiThread(new UiUpdateTask(owner, qrView, qr, statusView));
                } catch (Exception exception) {
                    activity.runOnUiThread(new ErrorStatusRunnable(owner, statusView, exception, 1));
                }
                break;
            }

            default: {
                android.net.Uri treeUri = (android.net.Uri) target;
                // Children of the tree's root document are listed, so the count covers top-level
                // entries only, not files inside subfolders.
                android.net.Uri childrenUri = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(
                        treeUri,
                        android.provider.DocumentsContract.getTreeDocumentId(treeUri));
                // The count stays 0 when the query returns null or throws. Such a USB is treated
                // as empty and copied to without the wipe prompt.
                int itemCount = 0;
                try {
                    android.database.Cursor cursor = activity.getContentResolver().query(
                            childrenUri,
                            new String[]{"document_id"},
                            null,
                            null,
                            null);
                    if (cursor != null) {
                        // This works like try-with-resources. If getCount throws, the cursor is
                        // closed and any close failure is attached as suppressed before the
                        // original is rethrown.
                        try {
                            itemCount = cursor.getCount();
                        } catch (Throwable throwable) {
                            try {
                                cursor.close();
                            } catch (Throwable added) {
                                throwable.addSuppressed(added);
                            }
                            throw throwable;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception ignored) {}

                // The dialog task is posted even after a failed query, in which case it carries a
                // count of 0.
                activity.runOnUiThread(new UsbChoiceDialogTask(itemCount, activity,
                        treeUri, statusView, owner, plate));
                break;
            }
        }
    }
}
