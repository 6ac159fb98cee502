/*
 * Runnable that opens Google Maps later through NavDispatcher, using the context, destination and
 * autoResume flag captured when it was built.
 */
package app.bridge;

import android.content.Context;
import android.util.Log;

public final class DelayedMapsTask implements Runnable {
    public final Context context;
    public final String destination;
    public final boolean autoResume;

    public DelayedMapsTask(Context context, String destination, boolean autoResume) {
        this.context = context;
        this.destination = destination;
        this.autoResume = autoResume;
    }

    @Override
    public final void run() {
        try {
            // Any failure is logged, not thrown, so it cannot propagate out of the handler that
            // ran this task.
            NavDispatcher.openGoogleMaps(this.context, this.destination, this.autoResume);
        } catch (Exception e) {
            Log.w("NavDispatcher", "Combo mode: could not launch Google Maps", e);
        }
    }
}
