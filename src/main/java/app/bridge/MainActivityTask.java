/*
 * Runnable that forwards to one of MainActivity's static handlers for the activity it holds. One
 * class can therefore be posted for several deferred jobs. Mode 0 runs the clean-boost task, 1 the
 * license revocation check and 2 the pending dialogs. Mode 3, like any other value outside 0 to 2,
 * invokes the size-frame handler.
 */
package app.bridge;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final com.pritevik.bridge.MainActivity activity;

    public MainActivityTask(com.pritevik.bridge.MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                com.pritevik.bridge.MainActivity.runCleanBoostTask(activity);
                break;
            case 1:
                com.pritevik.bridge.MainActivity.checkLicenseRevocation(activity);
                break;
            case 2:
                com.pritevik.bridge.MainActivity.showPendingDialogs(activity);
                break;
            case 3:
                com.pritevik.bridge.MainActivity.invokeSizeFrame(activity);
                break;
            default:
                com.pritevik.bridge.MainActivity.invokeSizeFrame(activity);
                break;
        }
    }
}
