/*
 * Click listener for the kit warning in MainActivity. Mode 0 forwards the click to the confirm
 * handler, and every other mode forwards it to the dismiss handler. Each handler gets the activity
 * and the clicked view.
 */
package app.bridge;

public final class MainClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final com.pritevik.bridge.MainActivity activity;

    public MainClickListener(com.pritevik.bridge.MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0:
                com.pritevik.bridge.MainActivity.onKitWarningConfirm(activity, view);
                break;
            default:
                com.pritevik.bridge.MainActivity.dismissKitWarning(activity, view);
                break;
        }
    }
}
