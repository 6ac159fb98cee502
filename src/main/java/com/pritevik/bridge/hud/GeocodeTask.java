/*
 * Runs one reverse-geocode lookup off the main thread for a fix handed over by LocationTracker and
 * turns up to three addresses into a deduplicated list of street-name candidates. The list goes
 * through the tracker's pickStreet debounce. Only a non-blank result is written to the shared
 * HudState, together with its timestamp. A missing Geocoder or a failure only sets the tracker's
 * static status text, and an empty lookup changes nothing.
 */
package com.pritevik.bridge.hud;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocode tren luong nen: lay ten duong, chon qua LocationTracker.pickStreet
 * roi ghi vao HudState. Khong resolve duoc -> gpsStatus, khong doi ten pho.
 */
public final class GeocodeTask implements Runnable {
    public final double lat, lng;
    public final Location loc;
    public final LocationTracker owner;

    public GeocodeTask(LocationTracker owner, double lat, double lng, Location loc) {
        this.owner = owner; this.lat = lat; this.lng = lng; this.loc = loc;
    }

    @Override public final void run() {
        try {
            if (!Geocoder.isPresent()) {
                LocationTracker.gpsStatus = "Geocoder khong co tren may";
                return;
            }
            List<Address> addrs = new Geocoder(owner.context,
                    new Locale("vi", "VN")).getFromLocation(lat, lng, 3);
            if (addrs == null || addrs.isEmpty()) return;

            ArrayList<String> candidates = new ArrayList<>();
            for (Address ad : addrs) {
                String cand = ad.getThoroughfare();
                if (cand == null || cand.isEmpty()) cand = ad.getFeatureName();
                // Candidates made only of digits, slashes and spaces, such as "12/4", are skipped,
                // and a name repeated across addresses is kept once at its first position.
                if (cand != null && !cand.isEmpty() && !cand.matches("^[0-9/ ]+$")
                        && !candidates.contains(cand)) {
                    candidates.add(cand);
                }
            }
            if (candidates.isEmpty()) return;

            String display = owner.pickStreet(candidates, loc, System.currentTimeMillis());
            if (display == null) return;
            HudState st = HudState.getInstance(owner.context);
            // Locking the instance matches HudState's synchronized methods, so composeFrame sees
            // the new name and its timestamp together.
            synchronized (st) {
                if (!display.trim().isEmpty()) {
                    st.gpsStreet = display.trim();
                    st.gpsStreetMs = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            LocationTracker.gpsStatus = "geocode: " + e.getMessage();
            Log.w("HudStreet", "geocode failed", e);
        }
    }
}
