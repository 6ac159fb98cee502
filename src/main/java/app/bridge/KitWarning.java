/*
 * Decides whether to bring MainActivity forward with a kit warning, and launches it when due.
 * showWarningIfNeeded goes ahead only if all of these hold: suppressed is false, a kit warning
 * code exists, ten minutes have passed since the last launch, the license was seen within the last
 * ten seconds, and the HUD has been parked for at least five seconds. The launch time is then
 * stored in lastWarningAt, which the next isWarningDue call reads.
 */
package app.bridge;

import android.content.Intent;
import android.os.SystemClock;

import com.pritevik.bridge.MainActivity;
import com.pritevik.bridge.lic.License;

public abstract class KitWarning {

    /**
     * Elapsed-realtime stamp of the last launch. A value of 0 means no warning has been shown yet,
     * and isWarningDue treats that as due at once.
     */
    public static volatile long lastWarningAt = 0L;
    public static volatile boolean suppressed = false;

    public static boolean checked = false;

    // A warning is due when a kit warning code exists and none was shown in the last 10 minutes.
    public static boolean isWarningDue(final android.content.Context context) {
        if (License.get(context).kitWarningCode() == null) {
            return false;
        }
        final long lastShown = lastWarningAt;
        return lastShown == 0L || (SystemClock.elapsedRealtime() - lastShown) >= 600000L;
    }

    public static void showWarningIfNeeded(final android.content.Context context) {
        if (suppressed || !isWarningDue(context)) return;

        long seenAt = License.get(context).lastSeenAt();
        // A seenAt of 0 or less counts as never seen. For example, a sighting 12 s ago gives a gap
        // of 12000, which is above 10000, so nothing is shown.
        if (seenAt <= 0 || SystemClock.elapsedRealtime() - seenAt > 10000) {
            return;
        }

        com.pritevik.bridge.hud.HudState hud = com.pritevik.bridge.hud.HudState.getInstance(context);
        if (hud.getParkedDurationMs() < 5000) {
            return;
        }

        // The stamp is set before startActivity, so the ten-minute gap applies even if the launch
        // itself fails.
        lastWarningAt = SystemClock.elapsedRealtime();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("show_kit_warning", true);
        // NEW_TASK lets a non-Activity context start the activity. SINGLE_TOP and REORDER_TO_FRONT
        // reuse an existing MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
