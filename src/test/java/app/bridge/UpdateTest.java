package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pritevik.bridge.BridgeService;
import com.pritevik.bridge.DashOverlayView;
import com.pritevik.bridge.MainActivity;
import com.pritevik.bridge.TestSupport;
import com.pritevik.bridge.hud.HudState;
import com.pritevik.bridge.lic.License;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    static File dir;
    static StandInServer stand;
    static HttpServer plain;
    static HttpsServer tls;
    static SSLSocketFactory oldFactory;
    static volatile int apiCode;
    static volatile String apiBody, apiAsked;
    Application app;

    /** A zip starting with "PK", over 50 KB, whose binary AndroidManifest.xml holds android:versionCode. */
    static byte[] apk(int vc) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 3).putShort((short) 8).putInt(76).putShort((short) 0x180).putShort((short) 8).putInt(12)
                .putInt(0x0101021b).putShort((short) 0x102).putShort((short) 16).putInt(56).putInt(1).putInt(-1)
                .putInt(-1).putInt(0).putShort((short) 20).putShort((short) 20).putShort((short) 1).putShort((short) 0)
                .putInt(0).putInt(-1).putInt(0).putInt(-1).putShort((short) 8).put((byte) 0).put((byte) 0x10).putInt(vc);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(b.array());
            byte[] pad = new byte[60_000];
            new Random(vc).nextBytes(pad);
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write(pad);
        }
        return o.toByteArray();
    }

    static void reply(HttpExchange ex, int code, byte[] body, String location) throws java.io.IOException {
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    @BeforeClass public static void servers() throws Exception {
        dir = Files.createTempDirectory("apks").toFile();
        stand = StandInServer.start(0, true, dir);
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trustAll.getSocketFactory());
        InetSocketAddress lo = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        plain = HttpServer.create(lo, 0);
        tls = HttpsServer.create(lo, 0);
        tls.setHttpsConfigurator(((HttpsServer) ReflectionHelpers.getField(stand, "server")).getHttpsConfigurator());
        byte[] ok = apk(105);
        for (HttpServer s : new HttpServer[] {plain, tls}) {
            s.createContext("/", ex -> {
                String p = ex.getRequestURI().getPath(), me = "http://127.0.0.1:" + plain.getAddress().getPort();
                if (p.equals("/api")) {
                    apiAsked = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                    reply(ex, apiCode, apiBody.getBytes("UTF-8"), null);
                } else if (p.equals("/ok")) reply(ex, 200, ok, null);
                else if (p.equals("/rel")) reply(ex, 302, new byte[0], "/ok");
                else if (p.equals("/loop")) reply(ex, 301, new byte[0], me + "/loop");
                else if (p.equals("/down")) reply(ex, 302, new byte[0], me + "/ok");
                else if (p.equals("/nol")) reply(ex, 302, new byte[0], null);
                else if (p.equals("/small")) reply(ex, 200, "PK\3\4 tiny".getBytes(), null);
                else if (p.equals("/big")) reply(ex, 200, new byte[60_000], null);
                else reply(ex, 404, new byte[0], null);
            });
            s.start();
        }
    }

    @AfterClass public static void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        stand.stop();
        plain.stop(0);
        tls.stop(0);
    }

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        for (File f : dir.listFiles()) f.delete();
        UpdateDownloader.saveApiUrl(app, "https://127.0.0.1:" + stand.port() + "/api/update");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateChecker.handler = new Handler(Looper.getMainLooper());
        CompatUtils.offeredVersion = 0;
    }

    static <T> T await(Callable<T> c) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = c.call();
            if (t != null) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; toast: " + ShadowToast.getTextOfLatestToast());
    }

    Intent started(String action) throws Exception {
        return await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
            return null;
        });
    }

    /** The installer intent: a content:// Uri of the FileProvider that reads back the APK. */
    void assertInstaller(String name) throws Exception {
        Intent i = started(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("com.pritevik.bridge.fileprovider", i.getData().getAuthority());
        assertTrue(i.getData().getPath().endsWith("/" + name));
        try (InputStream in = app.getContentResolver().openInputStream(i.getData())) {
            assertEquals('P', in.read());
        }
    }

    File pending(int vc) throws Exception {
        File f = new File(app.getCacheDir(), "pending.apk");
        Files.write(f.toPath(), apk(vc));
        app.getSharedPreferences("autoupdate", 0).edit().putInt("vc", vc).putString("path", f.getPath()).apply();
        return f;
    }

    @Test public void zone4ChecksDownloadsAndOpensInstaller() throws Exception {
        Files.write(new File(dir, "new.apk").toPath(), apk(105));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DashOverlayView v = MainActivity.getOverlay(a);
        float s = v.getWidth() / 2000f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1500 * s, 376 * s, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1500 * s, 376 * s, 0));
        assertTrue(ShadowToast.showedToast("Đang kiểm tra & tải bản cập nhật..."));
        assertInstaller("PriteVikBridge_update.apk");
    }

    @Test public void manualUpdateToasts() throws Exception {
        UpdateDownloader.installUpdate(app, null);
        await(() -> ShadowToast.showedToast("Đã là bản mới nhất") ? true : null);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdateDownloader.installUpdate(app, "http://127.0.0.1:1/x.apk");
        assertEquals("package:" + app.getPackageName(),
                started(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vui lòng bật"));
    }

    @Test public void apiUpdateAndServerEndpoints() throws Exception {
        String api = UpdateDownloader.getApiUrl(app);
        org.robolectric.android.controller.ServiceController<BridgeService> sc = TestSupport.startService();
        try {
            assertTrue(TestSupport.get("/api/update/server?url=http://x.example/api/update").contains(api));
            assertTrue(TestSupport.get("/api/update/server?url=https://x.example/api/update")
                    .contains("\"server\":\"https://x.example/api/update\""));
            assertEquals("https://x.example/api/update", UpdateDownloader.getApiUrl(app));
            int port = plain.getAddress().getPort();
            assertTrue(TestSupport.get("/api/update?url=http://127.0.0.1:" + port + "/ok").contains("\"status\":\"ok\""));
            assertInstaller("PriteVikBridge_update.apk");
        } finally { sc.destroy(); }
    }

    @Test public void autoUpdateLoopDownloadsRecordsAndDropsOutdated() throws Exception {
        File old = pending(101);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        Files.write(new File(dir, "new.apk").toPath(), apk(106));
        UpdateChecker loop = new UpdateChecker(app, 0);
        loop.run();
        File got = CompatUtils.getUpdateFile(app);
        assertFalse(old.exists());
        assertEquals(106, CompatUtils.getVersionCode(app));
        assertEquals("PriteVikBridge_auto.apk", got.getName());
        assertEquals(6 * 3600_000L, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis());
        got.setLastModified(1000);
        loop.run();
        assertEquals(1000, got.lastModified());
        new File(dir, "new.apk").delete();
        loop.run();
        assertFalse(got.exists());
        assertFalse(app.getSharedPreferences("autoupdate", 0).contains("vc"));
    }

    @Test public void parkedOfferOncePerVersion() throws Exception {
        pending(105);
        License.get(app).onCar("0123456789abcdef");
        HudState.getInstance(app).composeFrame(1, 0);
        UpdateChecker offer = new UpdateChecker(app, 1);
        offer.run();
        assertNull(shadowOf(app).getNextStartedActivity());
        Thread.sleep(5100);
        offer.run();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("show_update", false));
        offer.run();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    AlertDialog updateDialog() {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("show_update", true))
                .setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Có bản cập nhật mới 1.0.5", shadowOf(d).getTitle().toString());
        return d;
    }

    @Test public void updateDialogLaterAndInstallNow() throws Exception {
        pending(105);
        updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(105, CompatUtils.offeredVersion);
        updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstaller("pending.apk");
    }

    @Test public void downloadApkRedirectHttpsAndApkChecks() throws Exception {
        String me = "http://127.0.0.1:" + plain.getAddress().getPort(), tl = "https://127.0.0.1:" + tls.getAddress().getPort();
        assertEquals(apk(105).length, UpdateDownloader.downloadApk(app, me + "/rel", "a.apk").length());
        assertTrue(UpdateDownloader.downloadApk(app, tl + "/rel", "a.apk").isFile());
        java.net.ServerSocket cut = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (cut; java.net.Socket s = cut.accept()) {
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 90000\r\n\r\n".getBytes());
                s.getOutputStream().write(apk(105));
                Thread.sleep(1000);
                s.setSoLinger(true, 0);
            } catch (Exception ignored) { }
        }).start();
        String[][] bad = {{me + "/loop", "HTTP 301"}, {me + "/nol", "Location"}, {tl + "/down", "HTTPS"},
                {me + "/nope", "404"}, {me + "/small", "APK"}, {me + "/big", "APK"},
                {"http://127.0.0.1:" + cut.getLocalPort() + "/cut", "reset"}};
        for (String[] b : bad) {
            try {
                UpdateDownloader.downloadApk(app, b[0], "a.apk");
                fail(b[0]);
            } catch (Exception e) {
                assertTrue(b[0] + ": " + e.getMessage(), e.getMessage().contains(b[1]));
            }
        }
        assertFalse(new File(app.getExternalCacheDir(), "a.apk").exists());
    }

    @Test public void checkForUpdateAnswers() throws Exception {
        UpdateDownloader.saveApiUrl(app, "http://127.0.0.1:" + plain.getAddress().getPort() + "/api");
        apiCode = 200;
        apiBody = "{\"upToDate\":true}";
        assertNull(UpdateDownloader.checkForUpdate(app));
        assertTrue(apiAsked.contains("\"versionCode\":101"));
        apiBody = "{\"versionCode\":107,\"url\":\"https://h.example/a.apk\"}";
        common.UpdateInfo info = UpdateDownloader.checkForUpdate(app);
        assertEquals(107, info.code);
        assertEquals("https://h.example/a.apk", info.value);
        String[][] bad = {{"200", "{\"versionCode\":107,\"url\":\"http://h.example/a.apk\"}", "không trả link"},
                {"403", "{\"error\":\"Bị chặn\"}", "Bị chặn"}, {"500", "", "HTTP 500"}};
        for (String[] b : bad) {
            apiCode = Integer.parseInt(b[0]);
            apiBody = b[1];
            try {
                UpdateDownloader.checkForUpdate(app);
                fail(b[0]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(b[2]));
            }
        }
    }

    @Test public void compatUtilsOutdatedAndLabelRules() throws Exception {
        File f = pending(102);
        assertEquals("1.0.2", CompatUtils.getVersionLabel(app));
        assertEquals(f, CompatUtils.getUpdateFile(app));
        CompatUtils.clearOutdatedUpdate(app);
        assertTrue(f.exists());
        f.delete();
        assertNull(CompatUtils.getUpdateFile(app));
        f = pending(101);
        assertNull(CompatUtils.getUpdateFile(app));
        CompatUtils.clearOutdatedUpdate(app);
        assertFalse(f.exists());
        assertFalse(app.getSharedPreferences("autoupdate", 0).contains("path"));
        app.getSharedPreferences("autoupdate", 0).edit().putInt("vc", 100).apply();
        assertEquals("100", CompatUtils.getVersionLabel(app));
    }
}
