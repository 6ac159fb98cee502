package app.bridge;

import android.content.Context;
import android.util.Log;

public final class DelayedMapsTask implements Runnable {
    public final Context context;
    public final String destination;
    public final boolean combo;

    public DelayedMapsTask(Context context, String destination, boolean combo) {
        this.context = context;
        this.destination = destination;
        this.combo = combo;
    }

    @Override
    public final void run() {
        try {
            NavDispatcher.openGoogleMaps(this.context, this.destination, this.combo);
        } catch (Exception e) {
            Log.w("NavDispatcher", "Combo mode: could not launch Google Maps", e);
        }
    }
}
