/*
 * Receives fixes from the GPS and network providers on the main looper, thins them by time and
 * distance, and passes each kept fix to a single background thread as a GeocodeTask. That task
 * calls back into pickStreet, which debounces the street name across successive lookups. The
 * executor has one thread, so pickStreet calls from these tasks run one at a time. The static
 * instance and gpsStatus let other code start tracking and read a status text.
 */
package com.pritevik.bridge.hud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** GPS + reverse geocode: main thread chi nhan onLocationChanged,
 * Geocoder chay o executor rieng. */
public final class LocationTracker implements LocationListener {
    public static LocationTracker instance;
    public static volatile String gpsStatus = "";
    public static String getGpsStatus() { return gpsStatus; }
    /**
     * Repeated calls are harmless because requestUpdates returns once started is set. A missing
     * permission, or both providers off, leaves it unset, so a later call can retry.
     */
    public static synchronized void start(Context c) {
        if (instance == null) instance = new LocationTracker(c.getApplicationContext());
        instance.requestUpdates();
    }

    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Location lastLocation;
    public long lastUpdateMs = 0;
    public boolean started = false;

    public LocationTracker(Context c) { this.context = c; }

    public final synchronized void requestUpdates() {
        if (started) return;
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            gpsStatus = "chua co quyen vi tri";
            return;
        }
        try {
            LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return;
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        3000, 10, this, Looper.getMainLooper());
                started = true;
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 20,
                        this, Looper.getMainLooper());
                started = true;
            }
            // The status is cleared even when neither provider was enabled and started is still
            // false.
            gpsStatus = "";
        } catch (SecurityException e) {
            gpsStatus = "SecurityException: " + e.getMessage();
        }
    }

    // Chong rung ten duong: chi doi ten khi ten moi thay 2 lan lien tiep va da cach
    // >= 60m tu cho thay lan dau, HOAC ten cu khong duoc xac nhan qua 30s.
    public String currentStreet = null;
    public long streetSinceMs = 0;
    public String candidateStreet = null;
    public int candidateCount = 0;
    public Location candidateLocation = null;

    public final String pickStreet(ArrayList<String> candidates, Location loc,
                                   long nowMs) {
        // The first lookup adopts the top candidate immediately, without debouncing.
        if (currentStreet == null) {
            currentStreet = candidates.get(0);
            streetSinceMs = nowMs;
        } else if (candidates.contains(currentStreet)) {
            streetSinceMs = nowMs;
            candidateStreet = null;
            candidateCount = 0;
        } else {
            String best = candidates.get(0);
            // The count grows only while the same name stays first. A different name restarts the
            // count at 1 and records where it was first seen.
            if (best.equals(candidateStreet)) {
                candidateCount++;
            } else {
                candidateStreet = best;
                candidateCount = 1;
                candidateLocation = loc;
            }
            boolean farEnough = candidateLocation != null
                    && loc.distanceTo(candidateLocation) >= 60f;
            // Example: "A" was confirmed at t=0, and lookups at 5 s and 12 s both put "B" first,
            // 70 m apart, so "B" is taken at 12 s. After 30 s without confirmation, the pending
            // name is taken even with count 1.
            if ((candidateCount >= 2 && farEnough) || (nowMs - streetSinceMs > 30_000)) {
                currentStreet = candidateStreet;
                streetSinceMs = nowMs;
                candidateStreet = null;
                candidateCount = 0;
            }
        }
        return currentStreet;
    }

    @Override public final void onLocationChanged(Location loc) {
        // Main thread: chi nhan gia tri, KHONG block o day
        long now = System.currentTimeMillis();
        // A fix passes only if at least 3 s have passed since the last accepted one and it has
        // moved more than 40 m or 8 s have passed.
        if (lastLocation != null
                && loc.distanceTo(lastLocation) <= 40 && (now - lastUpdateMs) < 8_000) return;
        if ((now - lastUpdateMs) < 3_000) return;
        lastUpdateMs = now;
        lastLocation = loc;

        final double lat = loc.getLatitude(), lng = loc.getLongitude();
        // The background task gets its own Location object, separate from the one the listener
        // received.
        final Location copy = new Location(loc);

        executor.submit(new GeocodeTask(this, lat, lng, copy));
    }

    @Override public final void onProviderDisabled(String provider) { }
    @Override public final void onProviderEnabled(String provider) { }
    @Override public final void onStatusChanged(String provider, int status, Bundle ex) { }
}
