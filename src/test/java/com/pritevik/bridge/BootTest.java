package com.pritevik.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import app.bridge.MemoryCleaner;
import com.pritevik.bridge.hud.AccessKeeper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import nav.NavIntents;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** The boot start (BootReceiver -> BridgeService, delayed clean) and the accessibility keeper it starts. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<BridgeService> sc;

    @Before public void up() throws Exception {
        TestSupport.reset();
        if (AccessKeeper.keeperThread != null) AccessKeeper.keeperThread.quit();
        AccessKeeper.keeperThread = null;
        AccessKeeper.reinstallCount = 0;
    }

    @After public void down() { if (sc != null) sc.destroy(); }

    @Test public void bootStartsServiceInForegroundAndCleansAfter90sWhenOn() throws Exception {
        for (boolean auto : new boolean[] {true, false}) {
            if (!auto) MemoryCleaner.setAutoBoot(app, false);
            File junk = new File(app.getCacheDir(), "junk.bin");
            Files.write(junk.toPath(), new byte[4096]);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(app).getNextStartedService();
            assertEquals(BridgeService.class.getName(), i.getComponent().getClassName());
            sc = Robolectric.buildService(BridgeService.class, i).create().startCommand(0, 1);
            assertEquals(8888, shadowOf(sc.get()).getLastForegroundNotificationId());
            assertFalse(shadowOf(sc.get()).isForegroundStopped());
            StatusBarNotification n = shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()[0];
            assertEquals("Sẵn sàng: http://" + NavIntents.getLocalIp() + ":8888",
                    n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
            assertTrue(junk.exists());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int k = 0; k < 100 && junk.exists(); k++) Thread.sleep(50);
            assertEquals("auto-clean " + auto, !auto, junk.exists());
            sc.destroy();
            sc = null;
        }
    }

    @Test public void keeperPutsWynReaderBackOnce() throws Exception {
        ContentResolver cr = app.getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.Reader");
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        sc = TestSupport.startService();
        for (int s : new int[] {10, 30}) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(s));
            shadowOf(AccessKeeper.keeperThread.getLooper()).idle();
        }
        assertEquals("com.other/.Reader:com.pritevik.bridge/com.pritevik.bridge.hud.WynReader",
                Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        String r = TestSupport.get("/api/mazda");
        assertTrue(r, r.endsWith(" | a11y dang bat | da bat lai 1 lan\n"));
    }
}
