/*
 * Runnable with two jobs, chosen by the constructor that built it. Mode 0 opens navigation apps
 * through NavDispatcher for a target name. Mode 1 copies a resolved source into a target URI
 * through NavIntents and reports the count on the UI thread. The four Object fields are shared
 * slots whose types depend on the mode, and run casts them back in the same layout the constructor
 * stored.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import nav.NavCallback;
import nav.NavIntents;
import util.ResultTriple;

public final class WorkerTask implements Runnable {
    /**
     * What each slot holds by mode: first holds the helper view (mode 1) or destination (mode 0),
     * second the activity or Vietmap destination, third the URI or context, and fourth the status
     * view or callback.
     */
    public final Object second;
    public final boolean combo;
    public final Object first;
    public final Object fourth;
    public final Object third;
    public final String target;
    /**
     * The setup constructor sets 1 and the navigation constructor sets 0; any value other than 0
     * takes the setup branch in run.
     */
    public final int mode;

    public WorkerTask(SetupHelperView helper, Activity activity, String target, boolean combo, Uri uri, TextView statusView) {
        this.mode = 1;
        this.first = helper;
        this.second = activity;
        this.target = target;
        this.combo = combo;
        this.third = uri;
        this.fourth = statusView;
    }

    public WorkerTask(String target, Context context, String destination, String vietmapDestination, boolean combo, NavCallback callback) {
        this.mode = 0;
        this.target = target;
        this.third = context;
        this.first = destination;
        this.second = vietmapDestination;
        this.combo = combo;
        this.fourth = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Context context = (Context) this.third;
                String destination = (String) this.first;
                String vietmapDestination = (String) this.second;
                NavCallback callback = (NavCallback) this.fourth;
                try {
                    int choice;
                    // The target is lowercased before matching: vietmap gives 0, gmaps 1, google
                    // 2, google_maps 3, combo 4, and anything else -1. A null target throws here,
                    // and the exception reaches the callback.
                    switch (this.target.toLowerCase()) {
                        case "vietmap": {
                            choice = 0;
                            break;
                        }
                        case "google": {
                            choice = 2;
                            break;
                        }
                        case "combo": {
                            choice = 4;
                            break;
                        }
                        case "google_maps": {
                            choice = 3;
                            break;
                        }
                        case "gmaps": {
                            choice = 1;
                            break;
                        }
                        default: {
                            choice = -1;
                        }
                    }
                    // Vietmap uses its own destination when one was given, and the shared
                    // destination otherwise.
                    if (choice == 0) {
                        Log.i("NavDispatcher", "openVietmapLive -> " + NavDispatcher.shareLocation(context,
                                vietmapDestination != null ? vietmapDestination : destination));
                        return;
                    }
                    // The three Google names all behave the same.
                    if (choice == 1 || choice == 2 || choice == 3) {
                        NavDispatcher.openGoogleMaps(context, destination, this.combo);
                        return;
                    }
                    // combo hoặc đích không rõ: mở Vietmap, 1 giây sau mở Google Maps
                    try {
                        // For combo or an unknown target, a Vietmap failure is only logged, so the
                        // delayed Google Maps launch is still scheduled.
                        Log.i("NavDispatcher", "openVietmapLive -> " + NavDispatcher.shareLocation(context,
                                vietmapDestination == null ? destination : vietmapDestination));
                    } catch (Exception e) {
                        Log.w("NavDispatcher", "Combo mode: could not launch Vietmap", e);
                    }
                    // The 1000 ms task is posted on NavDispatcher's handler and runs after this
                    // method returns; DelayedMapsTask handles its own errors.
                    NavDispatcher.mainHandler.postDelayed(new DelayedMapsTask(context, destination, this.combo), 1000L);
                } catch (Exception e) {
                    Log.e("NavDispatcher", "Navigation error", e);
                    // Only exceptions outside the combo Vietmap attempt reach the callback, which
                    // may be null.
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }

                break;
            }
            default: {
                SetupHelperView helper = (SetupHelperView) this.first;
                Activity activity = (Activity) this.second;
                Uri uri = (Uri) this.third;
                TextView statusView = (TextView) this.fourth;
                try {
                    // The third value from resolveSource is passed on as the source string, and in
                    // combo mode the target is cleared before copying.
                    ResultTriple source = NavIntents.resolveSource(activity, this.target);
                    if (this.combo) {
                        NavIntents.clearTarget(activity, uri);
                    }

                    int count = NavIntents.copyToTarget(activity, uri, (String) source.third);
                    // Both outcomes go to the UI thread because they update the status TextView.
                    activity.runOnUiThread(new StatusUpdateRunnable(helper, statusView, count, this.combo));
                } catch (Exception e) {
                    activity.runOnUiThread(new ErrorStatusRunnable(helper, statusView, e, 0));
                }
            }
        }
    }
}
