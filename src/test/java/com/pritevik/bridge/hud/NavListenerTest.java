package com.pritevik.bridge.hud;

import static com.pritevik.bridge.TestSupport.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import app.bridge.UpdateDownloader;
import com.pritevik.bridge.BridgeService;
import com.pritevik.bridge.TestSupport;
import host.StandInServer;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavListenerTest {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<BridgeService> sc;
    NavListener nav;

    @Before public void up() throws Exception {
        TestSupport.reset();
        nav = Robolectric.buildService(NavListener.class).create().get();
        nav.onListenerConnected();
    }

    @After public void down() { if (sc != null) sc.destroy(); }

    StatusBarNotification post(String pkg, String title, String text, Bitmap icon) {
        Notification.Builder b = new Notification.Builder(app, "navigation").setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(title).setContentText(text).setCategory(Notification.CATEGORY_NAVIGATION);
        if (icon != null) b.setLargeIcon(icon);
        StatusBarNotification n = new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, b.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(nav).addActiveNotification(n);
        nav.onNotificationPosted(n);
        return n;
    }

    String frame() throws Exception { return get("/api/hud?cap=1").trim(); }

    @Test public void mapsNotificationSetsAndClearsNav() throws Exception {
        sc = TestSupport.startService();
        StatusBarNotification n = post(NavListener.MAPS, "250 m", "Về hướng Lê Lợi", ArrowTest.arrow("turn_left", 96));
        assertEquals("2|2500|1|Lê Lơi", frame());
        nav.cancelNotification(n.getKey());
        nav.onNotificationRemoved(n);
        assertEquals("1|0|1|", frame());
        String log = get("/api/hud/navlog");
        assertTrue(log, log.contains("MAPS title=[250 m] text=[Về hướng Lê Lợi]") && log.contains("MAPS removed -> nav off"));
    }

    @Test public void wazeAlerts() throws Exception {
        sc = TestSupport.startService();
        post(NavListener.WAZE, "Camera tốc độ", "còn 300 m", null);
        assertEquals("1|3000|1|CAM TOC DO", frame());
        post(NavListener.WAZE, "Cảnh sát phía trước", "1,2 km", null);
        post(NavListener.WAZE, "Kẹt xe", "500 m", null);
        assertEquals("1|12000|1|CANH SAT", frame());
    }

    @Test public void arrowPages() throws Exception {
        sc = TestSupport.startService();
        post(NavListener.MAPS, "80 m", "Đi tiếp trên QL1", ArrowTest.arrow("ramp_left", 96));
        assertTrue(frame().startsWith("4|800|1|"));
        String key = new File(app.getFilesDir(), "maps_icons").list()[0].split("_")[0];
        String page = get("/hud-map");
        assertTrue(page.contains(key) && page.contains("Xéo trái") && page.contains("so mẫu Material"));
        assertEquals(key + " 9 Rẽ gắt phải", get("/api/hud/arrowfix?key=" + key + "&icon=9").trim());
        assertTrue(get("/hud-map").contains("<div class='row fix'>"));
        post(NavListener.MAPS, "80 m", "Đi tiếp trên QL1", ArrowTest.arrow("ramp_left", 96));
        assertTrue(frame().startsWith("9|800|1|"));
        assertTrue(get("/hud-arrows").contains("href='/hud-map'"));
        assertTrue(get("/api/hud/arrowcheck?icon=3&seen=ok&note=x").contains("3 | Rẽ phải | ok | x"));
    }

    @Test public void arrowBookSyncByMajority() throws Exception {
        StandInServer s = StandInServer.start(0, false, new File("target"));
        SharedPreferences ab = app.getSharedPreferences("arrowbook", 0);
        try {
            for (String car : new String[] {"a1", "a2"}) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port() + "/api/arrowbook").openConnection();
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(("{\"car\":\"" + car + "\",\"votes\":{\"k1\":{\"guess\":3,\"text\":2}}}").getBytes());
                }
                assertEquals(200, c.getResponseCode());
            }
            UpdateDownloader.saveApiUrl(app, "http://127.0.0.1:" + s.port() + "/api/update");
            ab.edit().putString("learned", "{\"k1\":3}")
                    .putString("pending", "{\"k1\":{\"guess\":3},\"k2\":{\"guess\":5,\"text\":9}}").commit();
            ArrowBookSync.context = app;
            ArrowBookSync.scheduled = true;
            new SyncTask().run();
            assertEquals(2, ArrowBookSync.sharedCode(app, "k1"));
            assertEquals(9, ArrowBookSync.sharedCode(app, "k2"));
            assertEquals("{}", ab.getString("pending", null));
            assertEquals(Set.of("k1", "k2"), ab.getStringSet("known", null));
            assertEquals(Set.of("k2"), ab.getStringSet("voted", null));
            assertFalse(ArrowBookSync.scheduled);
        } finally { s.stop(); }
        ab.edit().putString("pending", "{\"k3\":{\"guess\":4}}").commit();
        new SyncTask().run();
        assertEquals("{\"k3\":{\"guess\":4}}", ab.getString("pending", null));
    }
}
