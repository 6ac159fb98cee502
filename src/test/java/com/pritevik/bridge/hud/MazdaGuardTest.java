package com.pritevik.bridge.hud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import com.pritevik.bridge.TestSupport;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MazdaGuardTest {
    Application app = RuntimeEnvironment.getApplication();
    WynReader w;
    MazdaGuard g;

    @Before public void up() throws Exception {
        TestSupport.reset();
        w = Robolectric.buildService(WynReader.class).create().get();
        g = new MazdaGuard(w);
        SystemClock.sleep(20_000);
    }

    static AccessibilityNodeInfo node(String pkg, String id, String text) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName(pkg);
        n.setViewIdResourceName(id);
        n.setText(text);
        return n;
    }

    void show(AccessibilityNodeInfo... roots) {
        List<AccessibilityWindowInfo> l = new ArrayList<>();
        for (AccessibilityNodeInfo r : roots) {
            AccessibilityWindowInfo win = AccessibilityWindowInfo.obtain();
            shadowOf(win).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
            shadowOf(win).setBoundsInScreen(new Rect(0, 0, 2000, 1000));
            shadowOf(win).setRoot(r);
            l.add(win);
        }
        shadowOf(w).setWindows(l);
    }

    /** Shows one app (or none) after ms, refreshes, and returns whether Mazda view was launched. */
    boolean step(long ms, String pkg) {
        SystemClock.sleep(ms);
        if (pkg == null) show(); else show(node(pkg, null, null));
        g.refresh();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertTrue(i == null || "com.syu.carui.ActivityIndex".equals(i.getComponent().getClassName()));
        return i != null;
    }

    static final String MAZDA = "com.syu.carui", HOME = "com.android.launcher3", CAM = "com.syu.fourcamera";

    @Test public void bounceReopensOncePerTenSeconds() {
        assertFalse(step(0, MAZDA));
        assertTrue(g.mazdaForeground && g.guardView != null);
        assertTrue(step(1000, HOME));
        assertNotNull(g.guardView);
        assertFalse(step(100, MAZDA));
        assertFalse(step(300, HOME));
        assertTrue("missed read right after reopen is ignored", g.mazdaForeground);
        assertFalse(step(600, HOME));
        assertFalse(g.mazdaForeground);
        assertNull(g.guardView);
        assertEquals("man Android (" + HOME + ")", MazdaGuard.status);
        assertFalse(step(10_000, MAZDA));
        assertFalse("open long enough: no bounce", step(2000, HOME));
        assertFalse(step(0, null));
        assertEquals("unreadable windows keep state", "man Android (" + HOME + ")", MazdaGuard.status);
        MazdaGuard.setEnabled(app, false);
        assertFalse(step(0, MAZDA));
        assertEquals("tat", MazdaGuard.status);
        assertNull(g.guardView);
    }

    @Test public void reverseRestoresOverLauncherOnly() {
        HudState hud = HudState.getInstance(app);
        String[][] runs = {{CAM, HOME, "1"}, {"com.google.android.youtube", HOME, null}, {CAM, null, null}};
        for (String[] r : runs) {
            hud.composeFrame(2, 0);
            step(0, MAZDA);
            assertFalse("gone while reversing: no bounce", step(500, CAM));
            assertTrue(MazdaGuard.status.endsWith("cho mo lai Mazda"));
            hud.composeFrame(4, 0);
            assertFalse(step(1000, r[0]));
            assertEquals(r[2] != null, step(r[1] == null ? 16_000 : 500, HOME));
            assertFalse(MazdaGuard.status.endsWith("cho mo lai Mazda"));
        }
    }

    @Test public void wynReaderPollsSpeedLimitAndGuard() {
        AccessibilityNodeInfo root = node(WynReader.WYN, null, null);
        shadowOf(root).addChild(node(WynReader.WYN, "com.wynauto.wyn:id/speed_limit", "60"));
        shadowOf(root).addChild(node(WynReader.WYN, "com.wynauto.wyn:id/speed", "45"));
        show(root);
        w.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        HudState hud = HudState.getInstance(app);
        assertEquals(60, hud.speedLimit);
        assertTrue(WynReader.lastDump(), WynReader.lastDump().startsWith("limit=60\n"));
        assertTrue(WynReader.lastDump().contains("com.wynauto.wyn:id/speed | 45 | null"));
        assertEquals("man Android (" + WynReader.WYN + ")", MazdaGuard.status);
        root = node(WynReader.WYN, null, null);
        shadowOf(root).addChild(node(WynReader.WYN, null, "Giới hạn 80"));
        shadowOf(root).addChild(node(WynReader.WYN, "speed_limit", "80"));
        show(root, node(MAZDA, null, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(80, hud.speedLimit);
        assertEquals("dang giu man Mazda", MazdaGuard.status);
        show(node(MAZDA, null, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("khong thay cua so WYN", WynReader.lastDump());
        assertEquals(80, hud.speedLimit);
    }
}
