package com.pritevik.bridge.lic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bridge.UpdateDownloader;
import com.pritevik.bridge.BridgeService;
import com.pritevik.bridge.MainActivity;
import com.pritevik.bridge.R;
import com.pritevik.bridge.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import host.StandInServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    static final String CAR = "1234567800000001", CAR2 = "00000000000000aa", SHORT = "abcd-efgh-ijkl-mn0p";
    static final String REFUSED = "Key ABCDEFGHIJKLMNOP không hợp lệ cho xe " + CAR + " biển 51M15607";
    static final long DAY = 86400000L;
    Context ctx;
    SharedPreferences p;
    StandInServer srv;
    HttpServer own;
    volatile int code = 200;
    volatile String reply = "{}", got;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
        p = ctx.getSharedPreferences("license", 0);
        srv = StandInServer.start(0, false, ctx.getCacheDir());
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", ex -> {
            got = ex.getRequestURI().getPath() + new String(ex.getRequestBody().readAllBytes(), UTF_8);
            byte[] b = reply.getBytes(UTF_8);
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        own.start();
        api(srv.port());
    }

    @After public void tearDown() { srv.stop(); own.stop(0); }

    void api(int port) { UpdateDownloader.saveApiUrl(ctx, "http://127.0.0.1:" + port + "/api/update"); }
    License lic() { return License.get(ctx); }
    static void await(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(c.getAsBoolean());
    }
    static String body(String r) { return r.substring(r.indexOf("\r\n\r\n") + 4); }

    @Test public void activateDialogToastsServerRefusal() throws Exception {
        lic().onCar(CAR);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.dispatchOverlayAction(a, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Mã xe: 1234-5679", ((TextView) d.findViewById(R.id.tvDlgCar)).getText().toString());
        ((TextView) d.findViewById(R.id.etPlate)).setText("51M-156.07");
        ((TextView) d.findViewById(R.id.etKey)).setText(SHORT);
        TextView btn = d.findViewById(R.id.btnActivate);
        btn.performClick();
        assertFalse(btn.isEnabled());
        await(() -> { shadowOf(Looper.getMainLooper()).idle(); return btn.isEnabled(); });
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        a.openActivate();
        Dialog d2 = ShadowDialog.getLatestDialog();
        assertTrue(d2 != d && d2.isShowing() && d2.findViewById(R.id.etKey) != null);
    }

    @Test public void licenseEndpoint() throws Exception {
        lic().onCar(CAR);
        ServiceController<BridgeService> sc = TestSupport.startService();
        try {
            JSONObject o = new JSONObject(TestSupport.get("/api/license"));
            assertEquals("1234-5679", o.getString("carCode"));
            assertFalse(o.getBoolean("activated"));
            assertEquals(7, o.getInt("trialDaysLeft"));
            assertEquals("⏳ Dùng thử: còn 7 ngày", o.getString("status"));
        } finally { sc.destroy(); }
    }

    @Test public void licenseActivateEndpoint() throws Exception {
        lic().onCar(CAR);
        ServiceController<BridgeService> sc = TestSupport.startService();
        try {
            String r = TestSupport.http("POST", "/api/license/activate", "plate=51M-156.07&key=" + SHORT);
            assertTrue(r.startsWith("HTTP/1.1 400"));
            JSONObject o = new JSONObject(body(r));
            assertFalse(o.getBoolean("ok"));
            assertEquals(REFUSED, o.getString("error"));
            assertFalse(o.getBoolean("activated"));
            assertEquals("Key không đúng định dạng",
                    new JSONObject(TestSupport.get("/api/license/activate?plate=51M15607&key=xyz")).getString("error"));
        } finally { sc.destroy(); }
    }

    @Test public void licEndpointFetchesTrial() throws Exception {
        ServiceController<BridgeService> sc = TestSupport.startService();
        try {
            assertEquals("N|wait\n", TestSupport.get("/api/lic?car=" + CAR));
            assertEquals(CAR, lic().carHex());
            assertTrue(lic().lastSeenAt() > 0);
            await(() -> lic().trialError() != null);
            assertEquals("R|no-trial\n", TestSupport.get("/api/lic?car=" + CAR));
            assertNull(lic().kitWarningCode());
        } finally { sc.destroy(); }
    }

    @Test public void refusedKitTrialBringsKitWarning() throws Exception {
        assertEquals("N|wait", lic().licLine(ctx, CAR, "0123456789"));
        await(() -> lic().kitWarningCode() != null);
        assertEquals("kit_invalid", lic().kitWarningCode());
        assertEquals(0, lic().trialDaysLeft());
        assertFalse(lic().allowed());
        Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("show_kit_warning", true)).setup();
        ViewGroup card = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("⚠️ Bộ cài không chính chủ", ((TextView) card.getChildAt(0)).getText().toString());
    }

    @Test public void revocationCheck() throws Exception {
        api(own.getAddress().getPort());
        lic().checkRevocation(ctx);
        assertNull(got);
        lic().onCar(CAR);
        reply = "{\"status\":\"revoked\"}";
        lic().checkRevocation(ctx);
        assertEquals("/api/check{\"car\":\"" + CAR + "\"}", got);
        assertTrue(lic().blocked());
        assertFalse(lic().allowed());
        assertEquals("R|revoked", lic().licLine(ctx, CAR, null));
        api(srv.port());
        lic().checkRevocation(ctx);
        assertTrue(lic().isRevoked());
        api(own.getAddress().getPort());
        reply = "{\"status\":\"ok\"}";
        lic().checkRevocation(ctx);
        assertFalse(lic().blocked());
        assertTrue(lic().allowed());
    }

    @Test public void trialDays() {
        assertEquals(7, lic().trialDaysLeft());
        long now = System.currentTimeMillis();
        p.edit().putLong("first_use", now - 6 * DAY - DAY / 2).commit();
        assertEquals(1, lic().trialDaysLeft());
        assertTrue(lic().allowed());
        p.edit().putLong("first_use", now - 7 * DAY).commit();
        assertEquals(0, lic().trialDaysLeft());
        assertFalse(lic().allowed());
        assertEquals("🔒 Chưa kích hoạt — HUD đang tắt", lic().statusText());
        p.edit().putLong("first_use", now + DAY).commit();
        assertEquals(7, lic().trialDaysLeft());
    }

    @Test public void trialTokenBoundToItsCar() throws Exception {
        api(own.getAddress().getPort());
        lic().onCar(CAR);
        reply = "{\"token\":\"short\"}";
        lic().fetchTrial(ctx);
        assertNull(lic().trialToken());
        TestSupport.reset();
        String tk = "T".repeat(24);
        reply = "{\"token\":\"" + tk + "\",\"expiresAt\":" + (System.currentTimeMillis() + DAY + 60000) + "}";
        lic().fetchTrial(ctx);
        assertEquals("/api/trial{\"car\":\"" + CAR + "\",\"kit\":\"\"}", got);
        assertEquals("T|" + tk, lic().licLine(ctx, CAR, null));
        assertEquals(2, lic().trialDaysLeft());
        lic().onCar(CAR2);
        assertNull(lic().trialToken());
        p.edit().putLong("first_use", System.currentTimeMillis() - 7 * DAY).commit();
        assertEquals(0, lic().trialDaysLeft());
        lic().onCar(CAR);
        assertEquals(tk, lic().trialToken());
        p.edit().putLong("trial_exp", System.currentTimeMillis() - 1).commit();
        assertEquals("R|trial-expired", lic().licLine(ctx, CAR, null));
        assertEquals(0, lic().trialDaysLeft());
    }

    @Test public void staleCheck() {
        long now = System.currentTimeMillis();
        p.edit().putLong("lastCheckOk", now - License.GRACE_MS - 60000).commit();
        assertFalse(lic().staleCheck());
        p.edit().putString("actkey", "ABCDEFGHIJKLMNOP").commit();
        assertTrue(lic().staleCheck());
        assertFalse(lic().allowed());
        assertEquals("R|stale", lic().licLine(ctx, CAR, null));
        assertEquals("📵 Quá 30 ngày chưa xác thực — cần kết nối mạng", lic().statusText());
        p.edit().putLong("lastCheckOk", 0).commit();
        assertFalse(lic().staleCheck());
        p.edit().putLong("lastCheckOk", now - License.GRACE_MS + 60000).commit();
        assertFalse(lic().staleCheck());
        assertTrue(lic().allowed());
        p.edit().putLong("lastCheckOk", now - License.GRACE_MS - 60000).commit();
        api(own.getAddress().getPort());
        lic().checkRevocation(ctx);
        assertEquals("/api/check{\"shortKey\":\"ABCDEFGHIJKLMNOP\",\"car\":\"" + CAR + "\"}", got);
        assertFalse(lic().staleCheck());
    }

    @Test public void blocked() {
        lic().setAbuse("tk");
        assertTrue(lic().blocked());
        assertFalse(lic().allowed());
        assertEquals("⛔ Bị khoá do vi phạm bảo mật — liên hệ Admin", lic().statusText());
        assertEquals("R|revoked", lic().licLine(ctx, CAR, null));
        lic().clearAbuse();
        assertFalse(lic().blocked());
        assertTrue(lic().allowed());
    }

    @Test public void kitWarningCodes() {
        api(own.getAddress().getPort());
        lic().onCar(CAR);
        String[][] cases = {{"kit_other_car", "kit_other_car"}, {"kit_invalid", "kit_invalid"}, {"no_trial", null}};
        code = 403;
        for (int i = 0; i < cases.length; i++) {
            lic().setKit("abcdef012" + i);
            assertNull(lic().kitWarningCode());
            reply = "{\"error\":\"x\",\"code\":\"" + cases[i][0] + "\"}";
            lic().fetchTrial(ctx);
            assertEquals(cases[i][1], lic().kitWarningCode());
            assertEquals(0, lic().trialDaysLeft());
        }
        lic().setKit("abcdef0129");
        code = 500;
        lic().fetchTrial(ctx);
        assertNull(lic().trialError());
        assertEquals(7, lic().trialDaysLeft());
    }

    @Test public void activateAnyShortKeyRefused() throws Exception {
        String nocar = lic().activateAny(ctx, "51M15607", SHORT).error;
        assertEquals("Chưa đọc được mã xe (kiểm tra kết nối Mazda Connect)", nocar);
        lic().onCar(CAR);
        assertEquals(REFUSED, lic().activateAny(ctx, "51M-156.07", SHORT).error);
        api(own.getAddress().getPort());
        code = 403;
        reply = "";
        assertEquals("Máy chủ kích hoạt lỗi (HTTP 403)", lic().activateAny(ctx, "51M15607", SHORT).error);
        assertEquals("/api/activate{\"car\":\"" + CAR + "\",\"plate\":\"51M15607\",\"key\":\"ABCDEFGHIJKLMNOP\"}", got);
        code = 200;
        reply = "{\"key\":\"" + LicenseCoreTest.key(0, 80) + "\"}";
        assertEquals(LicenseCoreTest.SIG, lic().activateAny(ctx, "51M15607", SHORT).error);
        assertNull(lic().actKey());
        assertEquals("", lic().key());
        got = null;
        assertEquals(LicenseCoreTest.FORMAT, lic().activateAny(ctx, "51M15607", "ab1c-0d82").error);
        assertNull(got);
        own.stop(0);
        assertEquals("Không kết nối được máy chủ — màn hình cần có mạng lúc kích hoạt",
                lic().activateAny(ctx, "51M15607", SHORT).error);
        assertFalse(lic().isActivated());
    }
}
