package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.*;
import android.net.wifi.*;
import android.provider.Settings;
import com.pritevik.bridge.TestSupport;
import com.pritevik.bridge.lic.License;
import host.StandInServer;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuardChecksTest.Ap.class)
public class GuardChecksTest {
    @Implements(WifiManager.class)
    public static class Ap extends ShadowWifiManager {
        static boolean on;
        @Implementation protected boolean isWifiApEnabled() { return on; }
    }

    static final String CAR = "0123456789abcdef";
    Application app;
    License lic;
    ConnectivityManager cm;
    StandInServer srv;

    @Before public void up() throws Exception {
        TestSupport.reset();
        Ap.on = false;
        app = RuntimeEnvironment.getApplication();
        lic = License.get(app);
        cm = app.getSystemService(ConnectivityManager.class);
        srv = StandInServer.start(0, false, Files.createTempDirectory("apk").toFile());
        api(srv.port());
    }

    @After public void down() { srv.stop(); }

    void api(int port) { UpdateDownloader.saveApiUrl(app, "http://127.0.0.1:" + port + "/api/update"); }

    PlaylistItem item(String name) {
        for (PlaylistItem i : GuardUtil.buildChecklist(app)) if (i.name.equals(name)) return i;
        return null;
    }

    void is(String name, String s) {
        String t = item(name).state + " " + item(name).statusText;
        assertTrue(t, t.startsWith(s));
    }

    void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    void secure(String k, String v) { Settings.Secure.putString(app.getContentResolver(), k, v); }

    Network vpn(String ip, String domains) throws Exception {
        Network n = ShadowNetwork.newInstance(9);
        shadowOf(cm).addNetwork(n, null);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(n, nc);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("tun0");
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 32));
        lp.setDomains(domains);
        shadowOf(cm).setLinkProperties(n, lp);
        return n;
    }

    int runs() {
        GuardUtil.runGuardChecks(app);
        return srv.flags().size();
    }

    void back(String key, long ms) {
        SharedPreferences g = app.getSharedPreferences("guard", 0);
        g.edit().putLong(key, g.getLong(key, 0) - ms).commit();
    }

    @Test public void guardReportsReachTheFlagEndpoint() throws Exception {
        lic.onCar(CAR);
        vpn("10.8.0.2", null);
        assertEquals(1, runs());
        String f = srv.flags().get(0);
        assertTrue(f, f.contains("\"reason\":\"other_vpn\"") && f.contains("\"car\":\"" + CAR) && f.contains("iface tun0"));
    }

    @Test public void blockingFindingLocksAndItsAbsenceUnlocks() throws Exception {
        lic.onCar(CAR);
        Network n = vpn("100.101.2.3", "home.example tail1.ts.net");
        runs();
        assertEquals("foreign_tailscale", lic.abuse());
        assertFalse(lic.allowed());
        shadowOf(cm).removeNetwork(n);
        runs();
        assertNull(lic.abuse());
        vpn("100.128.2.3", null);
        runs();
        assertNull(lic.abuse());
        lic.onCar("000000000ccbaae0");
        vpn("100.64.0.1", "");
        int sent = srv.flags().size();
        assertEquals(sent, runs());
        assertNull(lic.abuse());
    }

    @Test public void reportsAreThrottledPerReason() throws Exception {
        vpn("100.101.2.3", null);
        assertEquals(0, runs());
        assertEquals("foreign_tailscale", lic.abuse());
        lic.onCar(CAR);
        try (ServerSocket s = new ServerSocket(0)) { api(s.getLocalPort()); }
        runs();
        api(srv.port());
        assertEquals(1, runs());
        assertEquals(1, runs());
        back("rep_foreign_tailscale", 3_601_000);
        assertEquals(2, runs());
        shadowOf(cm).clearAllNetworks();
        vpn("10.8.0.2", null);
        assertEquals(3, runs());
        back("rep_other_vpn", 3_601_000);
        assertEquals(3, runs());
        back("rep_other_vpn", 86_400_000);
        assertEquals(4, runs());
    }

    @Test public void checklistPermissionsAndAccessibility() {
        String me = app.getPackageName();
        is("notif", "1 Chưa cấp quyền");
        secure("enabled_notification_listeners", me + ".x/a.Nav");
        is("notif", "1");
        secure("enabled_notification_listeners", "o/b:" + me + "/a.Nav");
        is("notif", "0 Đã cấp");
        is("loc", "1 Chưa cấp quyền vị trí");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        is("loc", "0 Đã cấp");
        is("wyn", "3 Không có app WYN");
        install("com.wynauto.wyn");
        is("wyn", "3 Không bắt buộc");
        secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, me + "/a.Wyn");
        is("wyn", "0 Đã bật");
        install("com.syu.carui");
        assertTrue(item("wyn").label.startsWith("Trợ năng (giữ màn Mazda"));
        is("wyn", "0 Đã bật");
        secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        is("wyn", "1 Đang TẮT");
    }

    static void band(WifiManager wm, int b) { wm.setSoftApConfiguration(new SoftApConfiguration.Builder().setBand(b).build()); }

    @Test public void checklistHotspotAndWifiTexts() {
        WifiManager wm = app.getSystemService(WifiManager.class);
        shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes()).build());
        is("net", "0 Màn hình đang vào Wi-Fi \"Home\"");
        assertTrue(item("cmu").steps.get(1).contains("chọn \"Home\""));
        shadowOf(cm).clearAllNetworks();
        is("net", "1 Chưa phát Wi-Fi, cũng chưa vào");
        Ap.on = true;
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"CX5-HUD\"";
        wm.setWifiApConfiguration(wc);
        band(wm, SoftApConfiguration.BAND_5GHZ);
        is("net", "1 Hotspot đang phát 5 GHz");
        assertEquals(3, item("net").steps.size());
        assertTrue(item("cmu").steps.get(1).contains("chọn \"CX5-HUD\""));
        band(wm, SoftApConfiguration.BAND_2GHZ | SoftApConfiguration.BAND_5GHZ);
        is("net", "0 Màn hình đang phát Wi-Fi (Hotspot) · 2.4 GHz");
        band(wm, SoftApConfiguration.BAND_5GHZ);
        lic.onCar(CAR);
        is("net", "0 Hotspot");
        Ap.on = false;
        is("net", "0 Đã thông với Mazda Connect");
    }

    @Test public void checklistKitCarSeenAndLicence() {
        is("kit", "1 Chưa cài");
        is("cmu", "2 Vừa nổ máy");
        is("lic", "3 Đang dùng thử — còn 7 ngày");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(150));
        is("cmu", "1 Chưa thấy Mã xe");
        lic.onCar(CAR);
        is("kit", "0 Đã cài");
        is("cmu", "0 Đã thấy Mã xe " + lic.carCode());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(45));
        is("cmu", "1 Mất kết nối");
        SharedPreferences p = app.getSharedPreferences("license", 0);
        p.edit().putString("trial_error_code", "kit_other_car").commit();
        is("kit", "1 Đang chạy bộ cài của xe khác");
        assertTrue(item("kit").steps.get(0).startsWith("⚠️"));
        lic.setAbuse("x");
        is("lic", "1 Bị khoá do vi phạm");
        lic.clearAbuse();
        p.edit().putLong("first_use", 1).commit();
        is("lic", "1 Chưa kích hoạt — HUD đang tắt");
    }

    @Test public void blockingItemIsTheFirstToDo() {
        ArrayList<PlaylistItem> l = new ArrayList<>();
        for (int s : new int[] {0, 2, 3, 1, 1}) {
            PlaylistItem i = new PlaylistItem("", "");
            i.state = s;
            l.add(i);
        }
        assertSame(l.get(3), GuardUtil.findBlockingItem(l));
        l.get(3).state = l.get(4).state = 0;
        assertNull(GuardUtil.findBlockingItem(l));
    }
}
