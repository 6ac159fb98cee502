package com.pritevik.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.bridge.CompatUtils;
import app.bridge.GuardUtil;
import app.bridge.KitWarning;
import app.bridge.UpdateDownloader;
import com.pritevik.bridge.hud.HudState;
import com.pritevik.bridge.lic.License;
import com.pritevik.bridge.lic.LicenseCore;
import host.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h500dp")
public class DashboardTest {
    static final String CAR = "0123456789abcdef", RUN = "Đang chạy ngầm (v1.0.1)";
    Application app;
    MainActivity a;
    DashOverlayView ov;

    @Before public void up() throws Exception {
        TestSupport.reset();
        GuardUtil.currentDialog = null;
        GuardUtil.pendingStep = null;
        KitWarning.lastWarningAt = 0;
        KitWarning.suppressed = false;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    void open() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        ov = a.findViewById(R.id.overlay);
        while (shadowOf(app).getNextStartedActivity() != null) {}
        while (shadowOf(app).getNextStartedService() != null) {}
    }

    void idle(int sec) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec)); }

    boolean ev(int action, int zone) {
        float[] r = DashOverlayView.hitZones[zone];
        float s = ov.getWidth() / 2000f;
        long t = SystemClock.uptimeMillis();
        return ov.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (r[0] + r[2]) / 2 * s, (r[1] + r[3]) / 2 * s, 0));
    }

    void tap(int zone) { ev(MotionEvent.ACTION_DOWN, zone); ev(MotionEvent.ACTION_UP, zone); }

    void await(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) { Thread.sleep(25); idle(0); }
        assertTrue(c.getAsBoolean());
    }

    static boolean has(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    void ready() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x");
        License.get(app).onCar(CAR);
    }

    void pendingUpdate() throws Exception {
        File f = File.createTempFile("upd", ".apk", app.getCacheDir());
        Files.write(f.toPath(), "PK".getBytes());
        app.getSharedPreferences("autoupdate", 0).edit().putString("path", f.getPath()).putInt("vc", 102).commit();
    }

    void kitWarning(String code) {
        app.getSharedPreferences("license", 0).edit().putString("trial_error_code", code).commit();
    }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test public void zone1ActivateDialog() throws Exception {
        StandInServer srv = StandInServer.start(0, false, Files.createTempDirectory("apk").toFile());
        try {
            UpdateDownloader.saveApiUrl(app, "http://127.0.0.1:" + srv.port() + "/api/update");
            open();
            tap(1);
            assertTrue(GuardUtil.currentDialog.isShowing());
            GuardUtil.currentDialog.dismiss();
            License.get(app).onCar(CAR);
            tap(1);
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof androidx.appcompat.app.AlertDialog && d.isShowing());
            assertEquals("Mã xe: " + LicenseCore.displayCar(CAR), ((TextView) d.findViewById(R.id.tvDlgCar)).getText().toString());
            ((TextView) d.findViewById(R.id.etPlate)).setText("51M-156.07");
            ((TextView) d.findViewById(R.id.etKey)).setText("abcd efgh ijkl mnop");
            TextView btn = d.findViewById(R.id.btnActivate);
            btn.performClick();
            assertFalse(btn.isEnabled());
            await(btn::isEnabled);
            assertEquals("Key ABCDEFGHIJKLMNOP không hợp lệ cho xe " + CAR + " biển 51M15607", toast());
            assertEquals("KÍCH HOẠT", btn.getText().toString());
            assertTrue(d.isShowing());
            assertFalse(License.get(app).isActivated());
        } finally { srv.stop(); }
    }

    @Test public void zone2HudDisplay() {
        open();
        tap(2);
        assertFalse(HudState.getInstance(app).isDisplayOn());
        assertFalse(ov.hudOn);
        assertEquals("Đã tắt — HUD về như zin", toast());
        tap(2);
        assertTrue(HudState.getInstance(app).isDisplayOn());
        assertEquals("Đã bật hiển thị HUD", toast());
    }

    @Test public void zone3CleanBoostOnceAtATime() throws Exception {
        open();
        tap(3);
        tap(3);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Đang dọn & tăng tốc…", toast());
        await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(toast().startsWith("Đã dọn "));
        tap(3);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test public void zone4Update() throws Exception {
        open();
        tap(4);
        idle(0);
        assertTrue(toast().startsWith("Vui lòng bật 'Cho phép từ nguồn này'"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        StandInServer srv = StandInServer.start(0, false, Files.createTempDirectory("apk").toFile());
        try {
            UpdateDownloader.saveApiUrl(app, "http://127.0.0.1:" + srv.port() + "/api/update");
            tap(4);
            assertEquals("Đang kiểm tra & tải bản cập nhật...", toast());
            await(() -> "Đã là bản mới nhất".equals(toast()));
            pendingUpdate();
            tap(4);
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        } finally { srv.stop(); }
    }

    @Test public void zone5StopStartService() {
        open();
        tap(5);
        assertEquals(BridgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Đã dừng — bấm lại để chạy", ov.statusText);
        assertFalse(ov.statusOk);
        idle(3);
        assertEquals("Đã dừng — bấm lại để chạy", ov.statusText);
        tap(5);
        assertEquals(BridgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(RUN, ov.statusText);
    }

    @Test public void zone6CopyUrl() {
        open();
        tap(6);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals(ov.ipText, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ov.ipText.matches("http://[0-9.]+:8888"));
        assertEquals("Đã copy địa chỉ", toast());
    }

    @Test public void zone7KitWarningUpdateGuide() throws Exception {
        open();
        tap(7);
        assertTrue(GuardUtil.currentDialog.isShowing());
        GuardUtil.currentDialog.dismiss();
        kitWarning("kit_other_car");
        tap(7);
        Dialog kit = ShadowDialog.getLatestDialog();
        View root = kit.getWindow().getDecorView();
        assertTrue(has(root, "Bộ cài này không dành cho xe của bạn"));
        find(root, "Lấy bộ cài chính chủ").performClick();
        assertFalse(kit.isShowing());
        assertTrue(GuardUtil.currentDialog.isShowing());
        assertTrue(has(GuardUtil.currentDialog.getWindow().getDecorView(), "Lấy bộ cài chính chủ cho xe này"));
        GuardUtil.currentDialog.dismiss();
        kitWarning("");
        ready();
        pendingUpdate();
        tap(7);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Có bản cập nhật mới 1.0.2", shadowOf(d).getTitle().toString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("com.pritevik.bridge.fileprovider", i.getData().getAuthority());
    }

    @Test public void hitZonesTouchAndFrame() {
        assertEquals(0, DashOverlayView.hitZone(0, 0));
        assertEquals(1, DashOverlayView.hitZone(122, 134));
        assertEquals(0, DashOverlayView.hitZone(121.9f, 134));
        assertEquals(7, DashOverlayView.hitZone(760, 118));
        assertEquals(2, DashOverlayView.hitZone(1945, 244));
        open();
        View root = a.findViewById(R.id.rootFrame), frame = a.findViewById(R.id.frame);
        assertEquals(1000, frame.getWidth());
        assertEquals(316, frame.getHeight());
        assertFalse(ov.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        ev(MotionEvent.ACTION_DOWN, 2);
        ev(MotionEvent.ACTION_UP, 3);
        ev(MotionEvent.ACTION_DOWN, 2);
        ev(MotionEvent.ACTION_MOVE, 3);
        ev(MotionEvent.ACTION_MOVE, 2);
        ev(MotionEvent.ACTION_UP, 2);
        assertTrue(HudState.getInstance(app).isDisplayOn());
        assertEquals(0, ShadowToast.shownToastCount());
        root.layout(0, 0, 1920, 480);
        MainActivity.invokeSizeFrame(a);
        assertEquals(1519, frame.getLayoutParams().width);
        assertEquals(480, frame.getLayoutParams().height);
    }

    @Test public void statusRefreshLinesAndWarnings() throws Exception {
        open();
        assertNull(ov.carCode);
        assertEquals("Dùng thử:|còn 7 ngày|1", ov.line1 + "|" + ov.line2 + "|" + ov.licenseState);
        idle(3);
        assertEquals("Chưa cài đặt xong — chạm để xem hướng dẫn", ov.statusText);
        assertTrue(ov.warnFlag);
        ready();
        idle(3);
        assertEquals(LicenseCore.displayCar(CAR), ov.carCode);
        assertEquals(RUN, ov.statusText);
        pendingUpdate();
        idle(3);
        assertEquals("Có bản cập nhật 1.0.2 — chạm để cài", ov.statusText);
        idle(48);
        assertEquals("Đang chờ Mazda Connect khởi động…", ov.statusText);
        License.get(app).setAbuse("hook_tool");
        idle(3);
        assertEquals("Bị khoá do vi phạm bảo mật|liên hệ Admin|2", ov.line1 + "|" + ov.line2 + "|" + ov.licenseState);
        kitWarning("kit_invalid");
        idle(3);
        assertEquals("Bộ cài của xe khác — HUD không hiển thị (chạm để xem)", ov.statusText);
        assertFalse(ov.statusOk);
        Dialog kit = ShadowDialog.getLatestDialog();
        assertTrue(kit.isShowing() && has(kit.getWindow().getDecorView(), "Bộ cài không chính chủ"));
        kit.dismiss();
        idle(3);
        assertFalse(kit.isShowing());
        assertSame(kit, ShadowDialog.getLatestDialog());
    }
}
