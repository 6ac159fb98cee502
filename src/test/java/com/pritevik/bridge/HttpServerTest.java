package com.pritevik.bridge;

import static com.pritevik.bridge.TestSupport.get;
import static com.pritevik.bridge.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pritevik.bridge.hud.NavListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import nav.NavIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    private Application app;
    private ServiceController<BridgeService> sc;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() { if (sc != null) sc.destroy(); }

    private void start() throws Exception { sc = TestSupport.startService(); }

    private SharedPreferences prefs(String n) { return app.getSharedPreferences(n, Context.MODE_PRIVATE); }

    private static String raw(String req) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 8888)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(req.getBytes(StandardCharsets.UTF_8));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) all.write(b);
            return all.toString("UTF-8");
        }
    }

    @Test public void hudFramesFollowDisplayAndLicence() throws Exception {
        start();
        assertEquals("1|0|1|P\n", get("/api/hud?gear=1"));
        assertTrue(get("/api/hud/ruler").contains("\"ruler\":\"20s\""));
        assertEquals("1|0|1|1234567890123456789012345678901234567890\n", get("/api/hud"));
        assertEquals("{\"status\":\"ok\",\"dist\":120}", get("/api/hud/test?icon=2&dist=120&text=AB%7CC"));
        assertEquals("2|120|1|AB/C\n", get("/api/hud"));
        String car = "ff00ff00ff00ff00";
        assertEquals(NavIntents.encodeForCar("2|120|1|AB/C", car) + "\n", get("/api/hud?e=1&car=" + car));
        assertEquals("2|120|1|AB/C\n", get("/api/hud?e=1&car=xyz"));
        assertTrue(get("/api/hud/display?on=0").contains("\"displayOn\":false"));
        assertEquals("3|300|0|\n", get("/api/hud"));
        assertTrue(get("/api/hud/display?on=1").contains("\"displayOn\":true"));
        long now = System.currentTimeMillis();
        prefs("license").edit().putLong("first_use", now - 8 * 86400000L).apply();
        assertEquals("1|0|1|CHUA KICH HOAT\n", get("/api/hud"));
        prefs("license").edit().putString("abuse", "x").apply();
        assertEquals("3|300|0|\n", get("/api/hud"));
        prefs("license").edit().remove("abuse").putString("actkey", "k")
                .putLong("lastCheckOk", now - 31 * 86400000L).apply();
        assertEquals("3|300|0|\n", get("/api/hud"));
    }

    @Test public void requestParsing() throws Exception {
        start();
        assertEquals("{\"status\":\"ok\",\"mode\":3}", get("/api/hud/mode?m=3"));
        assertTrue(get("/api/hud/mode?m=7").contains("\"mode\":3"));
        assertTrue(get("/api/hud/mode?m=x").contains("\"mode\":3"));
        assertTrue(get("/api/hud/width?n=5").contains("\"width\":21"));
        assertTrue(http("POST", "/api/hud/width?n=12", "n=30").endsWith("\"width\":30}"));
        assertTrue(http("POST", "/api/hud/width?n=12", "junk").endsWith("\"width\":12}"));
        assertTrue(http("GET", "/api/hud/width", "n=25").endsWith("\"width\":20}"));
        get("/api/hud/display?on=0");
        assertTrue(http("POST", "/api/hud/display", "on").endsWith("\"displayOn\":false}"));
        assertTrue(get("/api/hud/display?on").endsWith("\"displayOn\":true}"));
        get("/api/hud/test?text=A%20B+C%26D&secs=5");
        assertEquals("1|0|1|A B C&D\n", get("/api/hud"));
        assertEquals("", raw("\r\n\r\n"));
        assertEquals("", raw("GARBAGE\r\n\r\n"));
        assertTrue(raw("GET /api/hud/width?n=33 HTTP/1.1\r\nNoColon\r\nContent-Length: x\r\n\r\n")
                .endsWith("\"width\":33}"));
        String r = http("GET", "/nope", null);
        assertTrue(r.startsWith("HTTP/1.1 404 Not Found") && r.endsWith("{\"error\":\"Not found\"}"));
    }

    @Test public void cleaningAndMazda() throws Exception {
        File junk = new File(app.getCacheDir(), "d/junk.bin"), upd = new File(app.getCacheDir(), "u.apk");
        junk.getParentFile().mkdirs();
        Files.write(junk.toPath(), new byte[2 * 1048576]);
        Files.write(upd.toPath(), new byte[10]);
        prefs("autoupdate").edit().putString("path", upd.getAbsolutePath()).apply();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.other";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.other";
        shadowOf(app.getPackageManager()).installPackage(pi);
        start();
        String r = get("/api/clean");
        assertTrue(r, r.contains("Đã dọn 1 app nền") && r.contains("cache -2.0 MB"));
        assertFalse(junk.exists() || junk.getParentFile().exists());
        assertTrue(upd.exists());
        assertTrue(get("/api/clean/auto").endsWith("\"autoOnBoot\":true}"));
        assertTrue(get("/api/clean/auto?on=false").endsWith("\"autoOnBoot\":false}"));
        assertFalse(prefs("clean").getBoolean("auto_boot", true));
        assertTrue(get("/api/mazda").startsWith("on=true\n"));
        r = get("/api/mazda?on=0");
        assertTrue(r, r.startsWith("on=false\n") && r.contains(" | da chan 0 phim | "));
    }

    @Test public void statusPageDebugAndNavlog() throws Exception {
        start();
        String ip = NavIntents.getLocalIp();
        assertEquals("{\"status\":\"ok\",\"ip\":\"" + ip + "\",\"port\":8888,\"version\":\"1.0.1\"}",
                get("/api/status"));
        String page = get("/");
        assertTrue(page.contains("<h1>DUDU Cast</h1>") && page.contains("Running on " + ip + ":8888"));
        NavListener nl = Robolectric.buildService(NavListener.class).create().get();
        nl.onListenerConnected();
        get("/api/hud?gear=3");
        String dbg = get("/api/hud/debug");
        assertTrue(dbg, dbg.startsWith("{") && dbg.contains("\"frame\":\"1|0|1|N\"") && dbg.contains("\"gear\":3"));
        assertTrue(dbg.contains("--- NOTIFICATIONS ---\n") && dbg.contains("listener connected")
                && dbg.contains("--- WYN ---") && dbg.contains("--- GPS ---"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append("L").append(i).append('\n');
        Files.write(new File(nl.getFilesDir(), "navlog.txt").toPath(), sb.toString().getBytes(),
                StandardOpenOption.APPEND);
        assertTrue(get("/api/hud/navlog?n=5").startsWith("L10\nL11"));
        assertTrue(get("/api/hud/navlog").contains("listener connected\nL0\n"));
    }

    @Test public void carUnitPackage() throws Exception {
        start();
        get("/api/hud?dv=42");
        assertEquals("0\n", get("/api/cmu/ver?have=ab&bad=cd"));
        String r = get("/api/cmu");
        assertTrue(r, r.contains("\"ota\":true") && r.contains("\"version\":\"none\"") && r.contains("\"client\":\"42\"")
                && r.contains("\"have\":\"ab\"") && r.contains("\"bad\":\"cd\"") && r.contains("\"carSeenSec\":0"));
        r = http("GET", "/api/cmu/pkg", null);
        assertTrue(r.startsWith("HTTP/1.1 404") && r.endsWith("{\"error\":\"no package\"}"));
        r = get("/api/cmu?ota=0&now=1");
        assertTrue(r.contains("\"ota\":false") && r.contains("\"pending\":true"));
        assertTrue(get("/api/cmu?ota=2").contains("\"ota\":false"));
    }

    @Config(shadows = host.Start.Geo.class)
    @Test public void gpsStreetOnHudInMode2() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        com.pritevik.bridge.hud.LocationTracker.start(app);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(10.7725);
        l.setLongitude(106.6980);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        String f = "";
        for (int i = 0; i < 100 && !(f = get("/api/hud")).contains("L"); i++) Thread.sleep(50);
        assertEquals("1|0|1|Lê Lơi\n", f);
        get("/api/hud/mode?m=1");
        assertEquals("1|0|1|\n", get("/api/hud"));
    }
}
