/*
 * Self-rescheduling Runnable: each run does the job its mode picks, then posts itself back to the
 * same Handler with a fixed delay. A single post therefore starts a loop that lasts until the
 * callbacks are removed from that handler. The guard check repeats every 10 minutes, the kit
 * warning check every 5 seconds and the accessibility keeper every 30 seconds. Each job is wrapped
 * in a catch, so a thrown exception does not stop its loop.
 */
package app.bridge;

public final class PeriodicTask implements Runnable {
    // 0: guard check, 1: kit warning check, other: accessibility keeper
    public final int mode;
    public final android.content.Context context;
    public final android.os.Handler handler;

    public PeriodicTask(android.content.Context context,
                        android.os.Handler handler, int mode) {
        this.mode = mode;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    app.bridge.GuardUtil.runGuardChecks(context);
                } catch (Throwable ignored) {
                    android.util.Log.w("Guard", "check", ignored);
                }
                handler.postDelayed(this, 600_000L);
                break;

            case 1:
                try {
                    app.bridge.KitWarning.showWarningIfNeeded(context);
                } catch (Exception ignored) {}
                handler.postDelayed(this, 5_000L);
                break;

            default:
                try {
                    com.pritevik.bridge.hud.AccessKeeper.enableAccessibility(context);
                } catch (Throwable t) {
                    // The failure message is kept in AccessKeeper.status with a short prefix
                    // rather than logged, and the loop still reposts.
                    com.pritevik.bridge.hud.AccessKeeper.status = "loi: " + t.getMessage();
                }
                handler.postDelayed(this, 30_000L);
                break;
        }
    }
}
