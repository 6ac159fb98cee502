package ui;

import app.bridge.ZoneClickListener;

import com.pritevik.bridge.MainActivity;

/** The overlay's zone listener; target is the MainActivity that handles the zone. */
public final class HudClickListener implements ZoneClickListener {
    public final Object target;

    public HudClickListener(Object target) {
        this.target = target;
    }

    @Override
    public final void onZoneClick(int zone) {
        MainActivity.dispatchOverlayAction((MainActivity) target, zone);
    }
}
