/*
 * Runs one of two self-rescheduling loops on the shared static handler, chosen by mode. Mode 0
 * checks connectivity, asks UpdateDownloader for update info, downloads a newer APK and records
 * its version code and path in the "autoupdate" preferences, then reposts itself. Any other mode
 * polls and, when a downloaded update exists and the licence and parked conditions hold, opens
 * MainActivity with a show_update extra. The handler must be set before run is first called, since
 * both branches post to it.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import com.pritevik.bridge.MainActivity;
import com.pritevik.bridge.lic.License;

import java.io.File;

public final class UpdateChecker implements Runnable {
    public static boolean started;
    public static android.os.Handler handler;
    public final int mode;
    public final Context context;

    public UpdateChecker(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // AUTOUPDATE LOOP
                long delay = 1800_000L;
                try {
                    Context ctx = this.context;
                    CompatUtils.clearOutdatedUpdate(ctx);
                    boolean online = true;
                    try {
                        ConnectivityManager cm = (ConnectivityManager)
                                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                        Network net = cm.getActiveNetwork();
                        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                        // A null capabilities result, as when there is no active network, counts
                        // as offline.
                        online = caps != null
                                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    } catch (Exception ignored) { /* assume online */ }
                    if (online) {
                        common.UpdateInfo info = UpdateDownloader.checkForUpdate(ctx);
                        if (info == null) {
                            CompatUtils.clearAutoUpdate(ctx);
                        } else if (info.code > 0 && (info.code != CompatUtils.getVersionCode(ctx) || CompatUtils.getUpdateFile(ctx) == null)) {
                            // Codes above 100 are logged as 1.0.(code-100), so 107 prints 1.0.7.
                            Log.i("AutoUpdate", "downloading " + (info.code > 100 ? "1.0." + (info.code - 100) : String.valueOf(info.code)));
                            File out = UpdateDownloader.downloadApk(ctx, (String) info.value, "PriteVikBridge_auto.apk");
                            ctx.getSharedPreferences("autoupdate", Context.MODE_PRIVATE)
                                    .edit().putInt("vc", info.code).putString("path", out.getAbsolutePath()).apply();
                            Log.i("AutoUpdate", "ready " + (info.code > 100 ? "1.0." + (info.code - 100) : String.valueOf(info.code))
                                    + " " + out.length() + " bytes");
                        }
                        // Only a completed online check moves to the longer interval.
                        delay = 6 * 3600_000L;
                    }
                } catch (Exception e) {
                    Log.w("AutoUpdate", "check failed: " + e.getMessage());
                }
                // Reposted in every outcome, so the loop keeps running once started.
                handler.postDelayed(this, delay);
                return;
            default:
                // Offer a downloaded update only when the licence was seen within the last 10s
                // and the HUD has been parked for at least 5s.
                Context ctx = this.context;
                int vc = CompatUtils.getVersionCode(ctx);
                // Requires a positive code, a present file, and a code differing from the static
                // offeredVersion.
                if (vc > 0 && vc != CompatUtils.offeredVersion && CompatUtils.getUpdateFile(ctx) != null) {
                    long seenAt = License.get(ctx).lastSeenAt();
                    // A seenAt of zero means the licence was never seen; the gap is measured with
                    // elapsedRealtime, so lastSeenAt must use the same clock.
                    if (seenAt > 0L && SystemClock.elapsedRealtime() - seenAt <= 10_000L
                            && com.pritevik.bridge.hud.HudState.getInstance(ctx).getParkedDurationMs() >= 5_000L) {
                        CompatUtils.offeredVersion = vc; // offer each version once
                        try {
                            Intent ui = new Intent(ctx, MainActivity.class);
                            ui.putExtra("show_update", true);
                            // NEW_TASK allows starting an activity from a non-activity context;
                            // SINGLE_TOP and REORDER_TO_FRONT reuse a running MainActivity rather
                            // than stacking a new one.
                            ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            ctx.startActivity(ui);
                            Log.i("AutoUpdate", "parked in P -> offering " + CompatUtils.getVersionLabel(ctx));
                        } catch (Exception e) {
                            Log.w("AutoUpdate", "cannot open popup: " + e.getMessage());
                        }
                    }
                }
                // Poll every 2s.
                handler.postDelayed(this, 2_000L);
                return;
        }
    }
}
