package com.pritevik.bridge.hud;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

/**
 * Giu man Mazda (com.syu.carui) tu tang accessibility:
 *  - Khi Mazda o foreground: dat view 1px nuot phim (tru am luong/mute).
 *  - Mazda vua mo roi bien ngay (<1.5s, khong lui xe): mo lai.
 *  - Mazda bien mat quanh luc lui xe: trong 15s mo lai khi ve launcher/com.dudu.autoui.
 */
public final class MazdaGuard {
    public static volatile String status = "chua chay";
    public static volatile int droppedKeyCount = 0;

    public final AccessibilityService service;
    public final WindowManager windowManager;
    public KeyBlockerView guardView;

    public boolean mazdaForeground = false;
    public long restoreDeadlineMs = 0;
    public long lastReopenMs = 0;
    public long mazdaOpenedMs = 0;   // moc Mazda vua MO
    public long lastBounceMs = 0;    // moc mo lai cuoi (tranh vong lap)
    private static final long RESTORE_WINDOW_MS = 15_000;

    public MazdaGuard(AccessibilityService s) {
        this.service = s;
        this.windowManager = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE);
    }

    public static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences("mazda_shield", Context.MODE_PRIVATE).edit().putBoolean("on", on).apply();
    }

    public static String describeStatus() {
        return status + " | da chan " + droppedKeyCount + " phim | " + AccessKeeper.status
                + (AccessKeeper.reinstallCount > 0 ? " | da bat lai " + AccessKeeper.reinstallCount + " lan" : "");
    }

    public final void refresh() {
        boolean enabled = service.getSharedPreferences("mazda_shield", Context.MODE_PRIVATE)
                .getBoolean("on", true);
        if (!enabled) {
            setGuard(false);
            status = "tat";
            return;
        }
        Boolean mazdaShown = mazdaWindowShown();
        // An unreadable window list is not treated as the view closing, so all state is kept.
        if (mazdaShown == null) return;   // khong doc duoc cua so - KHONG tu y reset state
        boolean mazdaUp = mazdaShown;

        long nowMs = SystemClock.elapsedRealtime();
        // Right after a reopen, a single missing read within 800 ms of opening is ignored.
        if (!mazdaUp && mazdaForeground && nowMs - lastReopenMs < 2000 && nowMs - mazdaOpenedMs < 800) {
            return;   // vua mo lai Mazda, bo qua lan doc nay
        }
        String foreground = mazdaUp ? "com.syu.carui" : foregroundPackage();
        if (foreground == null) foreground = "?";
        if (mazdaUp != mazdaForeground) {
            mazdaForeground = mazdaUp;
            if (mazdaUp) {
                mazdaOpenedMs = nowMs;
            } else if (nowMs - mazdaOpenedMs < 1500 && nowMs - lastBounceMs > 10_000
                    && !isReversing()) {
                // Mazda vua mo roi bien ngay, khong lui xe -> mo lai (toi da 1 lan / 10s)
                lastBounceMs = nowMs;
                // The guard is added before launching, so keys are swallowed as the view returns.
                setGuard(true);
                lastReopenMs = nowMs;
                launchMazdaView("Mazda view bounced back " + (nowMs - mazdaOpenedMs)
                        + " ms after opening -> re-open");
                return;
            }
            if (!mazdaUp) {
                // Mazda bien mat khi dang lui hoac <4s sau khi roi so lui -> cho mo lai
                long sinceReverseMs = reverseElapsedMs();
                // sinceReverseMs is 0 while reversing, or the ms since leaving reverse. Restoring is
                // armed only within 4 s.
                if (sinceReverseMs >= 0 && sinceReverseMs < 4000) {
                    // The deadline uses elapsedRealtime, while sinceReverseMs uses wall-clock time;
                    // each is compared only with its own clock.
                    restoreDeadlineMs = SystemClock.elapsedRealtime() + RESTORE_WINDOW_MS;
                    Log.i("MazdaShield", "Mazda view gone around reverse -> restore pending");
                }
            } else {
                restoreDeadlineMs = 0;
            }
        }
        setGuard(mazdaUp);
        if (!mazdaUp && restoreDeadlineMs > 0) {
            if (SystemClock.elapsedRealtime() <= restoreDeadlineMs) {
                if (!isReversing()) {
                    // The view is restored only over com.dudu.autoui or a launcher. Camera apps
                    // keep the wait alive, and any other app cancels it.
                    if (foreground.startsWith("com.dudu.autoui") || foreground.contains("launcher")) {
                        restoreDeadlineMs = 0;
                        launchMazdaView("re-opened Mazda view after reverse");
                    } else if (!foreground.startsWith("com.syu.fourcamera")
                            && !foreground.startsWith("com.syu.camera")) {
                        // app khac (khong phai camera lui) -> bo cho mo lai
                        restoreDeadlineMs = 0;
                    }
                }
            } else {
                // When the 15 s window has passed, the pending restore is dropped.
                restoreDeadlineMs = 0;
            }
        }
        status = mazdaUp ? "dang giu man Mazda" : ("man Android (" + foreground + ")"
                + (restoreDeadlineMs > 0 ? ", cho mo lai Mazda" : ""));
    }

    private boolean isReversing() {
        HudState st = HudState.getInstance(service);
        synchronized (st) {
            return st.gear == 2;
        }
    }

    // 0 khi dang lui, thoi gian tu luc roi so lui, hoac -1 neu chua lui lan nao
    private long reverseElapsedMs() {
        HudState st = HudState.getInstance(service);
        synchronized (st) {
            if (st.gear == 2) return 0L;
            if (st.reverseSeenMs > 0L) return System.currentTimeMillis() - st.reverseSeenMs;
            return -1L;
        }
    }

    public final void launchMazdaView(String reason) {
        try {
            Intent i = new Intent();
            i.setClassName("com.syu.carui", "com.syu.carui.ActivityIndex");
            // NEW_TASK is required because the launch comes from a service context rather than an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(i);
            Log.i("MazdaShield", reason);
        } catch (Exception e) {
            Log.w("MazdaShield", "re-open failed: " + e);
        }
    }

    private List<AccessibilityWindowInfo> windows() {
        try { return service.getWindows(); } catch (Exception e) { return null; }
    }

    // TRUE neu co cua so ung dung cua Mazda, FALSE neu chi co ung dung khac, null neu khong doc duoc
    private Boolean mazdaWindowShown() {
        List<AccessibilityWindowInfo> wins = windows();
        if (wins == null || wins.isEmpty()) return null;
        boolean sawApp = false;
        for (AccessibilityWindowInfo w : wins) {
            // Only application windows with a readable root package count. If there are none, the
            // result is null.
            if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            AccessibilityNodeInfo root = w.getRoot();
            if (root != null && root.getPackageName() != null) {
                if ("com.syu.carui".contentEquals(root.getPackageName())) return Boolean.TRUE;
                sawApp = true;
            }
        }
        return sawApp ? Boolean.FALSE : null;
    }

    // Package cua cua so ung dung cao nhat, rong it nhat nua man hinh
    private String foregroundPackage() {
        List<AccessibilityWindowInfo> wins = windows();
        if (wins != null && !wins.isEmpty()) {
            Rect bounds = new Rect();
            int screenW = service.getResources().getDisplayMetrics().widthPixels;
            AccessibilityWindowInfo best = null;
            for (AccessibilityWindowInfo w : wins) {
                if (w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
                w.getBoundsInScreen(bounds);
                // Windows narrower than half the screen are skipped, and the highest layer wins.
                if (bounds.width() < screenW / 2) continue;   // overlay hep / pip
                if (best == null || w.getLayer() > best.getLayer()) best = w;
            }
            if (best != null) {
                AccessibilityNodeInfo root = best.getRoot();
                if (root != null && root.getPackageName() != null) {
                    return root.getPackageName().toString();
                }
            }
        }
        return null;
    }

    public final void setGuard(boolean on) {
        if (on && guardView == null) {
            guardView = new KeyBlockerView(service);
            guardView.setFocusable(true);
            guardView.setFocusableInTouchMode(true);
            // The 1x1 overlay is neither touchable nor touch-modal, so touches reach the windows
            // below while it holds key focus.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    1, 1,                                              // 1px
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            p.gravity = Gravity.TOP | Gravity.START;
            p.x = 0;
            p.y = 0;
            p.setTitle("DUDU Cast Mazda");
            try {
                windowManager.addView(guardView, p);
                guardView.requestFocus();   // nhan phim
                Log.i("MazdaShield", "guard on");
            } catch (Exception e) {
                // Clearing guardView lets the next refresh try to add it again.
                guardView = null;
                Log.w("MazdaShield", "cannot add guard: " + e);
                status = "loi: " + e.getMessage();
            }
        } else if (!on && guardView != null) {
            // Errors on removal are ignored, and guardView is cleared either way.
            try { windowManager.removeViewImmediate(guardView); } catch (Exception ignored) { }
            guardView = null;
            Log.i("MazdaShield", "guard off");
        }
    }
}
