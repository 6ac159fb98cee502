package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.*;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.*;
import android.widget.*;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pritevik.bridge.*;
import com.pritevik.bridge.lic.License;
import host.*;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.*;
import java.util.function.Supplier;
import java.util.zip.*;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land", shadows = Start.Docs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetupGuideTest {
    /**
     * CAR is the id handed to License.onCar and expected back in car.txt; USB is the authority the
     * fake USB provider is registered under.
     */
    static final String CAR = "0123456789abcdef", USB = "com.android.externalstorage.documents";
    StandInServer srv;
    /**
     * The default HTTPS socket factory is global, so it is saved in up and restored in down to
     * keep the test trust setup from leaking past this class.
     */
    SSLSocketFactory oldSsl;
    MainActivity a;
    File usb;

    @Before public void up() throws Exception {
        TestSupport.reset();
        GuardUtil.currentDialog = null;
        srv = StandInServer.start(0, true, Files.createTempDirectory("apk").toFile());
        TrustManagerFactory tf = TrustManagerFactory.getInstance("PKIX");
        tf.init(KeyStore.getInstance(srv.trustStore(), srv.trustStorePassword().toCharArray()));
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, tf.getTrustManagers(), null);
        oldSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        UpdateDownloader.saveApiUrl(RuntimeEnvironment.getApplication(), "https://127.0.0.1:" + srv.port() + "/api/update");
        ProviderInfo pi = new ProviderInfo();
        pi.authority = USB;
        pi.exported = pi.grantUriPermissions = true;
        // The provider requires MANAGE_DOCUMENTS and grants URI permissions, so tree URIs under
        // USB can be handed to the activity.
        pi.readPermission = pi.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Start.Usb.class).create(pi);
        usb = Files.createTempDirectory("usb").toFile();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void down() {
        HttpsURLConnection.setDefaultSSLSocketFactory(oldSsl);
        srv.stop();
    }

    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Taps the center of hit zone 7. Zone coordinates lie in a space 2000 units wide, scaled by
     * the overlay's pixel width on both axes; on a 1000 px overlay, a zone spanning 100 to 300 is
     * tapped at 100. idle(0) then runs the posted handlers.
     */
    void zone7() {
        View o = MainActivity.getOverlay(a);
        float[] z = DashOverlayView.hitZones[7];
        float s = o.getWidth() / 2000f, x = (z[0] + z[2]) / 2 * s, y = (z[1] + z[3]) / 2 * s;
        o.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        o.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /**
     * Appends each group's children while walking the same list, so one pass collects the dialog's
     * whole view tree breadth-first.
     */
    static List<View> views(Dialog d) {
        List<View> l = new ArrayList<>(List.of(d.getWindow().getDecorView()));
        for (int k = 0; k < l.size(); k++)
            if (l.get(k) instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) l.get(k)).getChildCount(); i++) l.add(((ViewGroup) l.get(k)).getChildAt(i));
        return l;
    }

    static TextView tv(Dialog d, String s) {
        // Only shown views count, so hidden text with the same prefix is skipped; the first match
        // in tree order is returned, or null.
        for (View v : views(d)) if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(s)) return (TextView) v;
        return null;
    }

    TextView tv(String s) { return tv(GuardUtil.currentDialog, s); }

    /**
     * Labels often sit inside a clickable row, so the click goes to the nearest clickable
     * ancestor; a label that is not found throws NullPointerException.
     */
    void click(Dialog d, String s) {
        View v = tv(d, s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(0);
    }

    void click(String s) { click(GuardUtil.currentDialog, s); }

    <T> T until(Supplier<T> c) throws Exception {
        // Polls up to 400 times at 50 ms, about 20 s, running main-looper tasks each round so
        // results posted from other threads land; fails if the supplier still yields null.
        for (int i = 0; i < 400 && c.get() == null; i++) { Thread.sleep(50); idle(0); }
        assertNotNull(c.get());
        return c.get();
    }

    /**
     * Takes the most recently started intent and drains the rest, so later calls see only intents
     * started afterwards; returns null when nothing was started.
     */
    Intent started() {
        Intent newest = shadowOf(a).getNextStartedActivity();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return newest;
    }

    /**
     * Opens the kit section and types the plate into every EditText in the dialog.
     */
    void kit(String plate) {
        click("Bộ cài cho Mazda Connect");
        for (View v : views(GuardUtil.currentDialog)) if (v instanceof EditText) ((EditText) v).setText(plate);
    }

    /**
     * Expects the newest intent to be the document-tree picker and answers it with result res and
     * a tree URI under USB for the temp folder.
     */
    void pick(int res) {
        Intent p = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, p.getAction());
        shadowOf(a).receiveResult(p, res, new Intent().setData(DocumentsContract.buildTreeDocumentUri(USB, usb.getPath())));
    }

    /**
     * Copies onto a USB that already holds data. It waits for a new alert dialog, compared by
     * identity with the one before, whose title counts 4 entries (three kit files plus old.txt),
     * then presses button.
     */
    void ask(int button) throws Exception {
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        click("Chép vào USB");
        pick(Activity.RESULT_OK);
        AlertDialog d = until(() -> ShadowAlertDialog.getLatestAlertDialog() != old ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertEquals("USB đang có 4 mục dữ liệu", shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        idle(0);
    }

    String file(String n) throws Exception { return Files.readString(usb.toPath().resolve(n)); }

    /**
     * The guide opens at 1 of 5 steps. After notification listener access is granted, the step
     * text still shows the old state at 1.9 s and the count reads 2 of 5 at the 2 s refresh. After
     * dismissal the refresh stops, so a later location grant leaves the count at 2.
     */
    @Test public void zone7GuideListsStepsAndRefreshesEvery2s() {
        zone7();
        Dialog d = GuardUtil.currentDialog;
        assertNotNull(tv("Không có app WYN"));
        TextView hint = tv("Đã xong 1/5 bước — còn 3 bước cần làm");
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners", a.getPackageName() + "/x.Nav");
        idle(1900);
        assertNotNull(tv("Chưa cấp quyền truy cập"));
        idle(100);
        assertEquals("Đã xong 2/5 bước — còn 2 bước cần làm", hint.getText().toString());
        assertNotNull(tv("Cấp quyền vị trí"));
        d.dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle(4000);
        assertTrue(hint.getText().toString().startsWith("Đã xong 2/5"));
    }

    /**
     * On launch the activity asks for fine and coarse location, and with fine granted a new
     * activity asks for background location. Each step row then opens its settings screen, except
     * location: the first tap requests the permission in-app, with no intent but a new request,
     * and the second opens the app details settings.
     */
    @Test public void stepButtonsOpenSettingsOrTheAppsOwnFlow() {
        String f = Manifest.permission.ACCESS_FINE_LOCATION;
        assertEquals(List.of(f, Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(a.getApplication()).grantPermissions(f);
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), List.of(shadowOf(Robolectric
                .buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission().requestedPermissions));
        shadowOf(a.getApplication()).denyPermissions(f);
        PackageInfo p = new PackageInfo();
        p.packageName = "com.syu.carui";
        shadowOf(a.getPackageManager()).installPackage(p);
        shadowOf(a.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        License.get(a).setAbuse("test");
        zone7();
        String w = "Wi-Fi cho Mazda Connect", l = "Quyền vị trí", s = "android.settings.";
        String[][] steps = {{"Quyền đọc", "Mở cài đặt", s + "ACTION_NOTIFICATION_LISTENER_SETTINGS"},
            {"Trợ năng (", "Mở Trợ năng", s + "ACCESSIBILITY_SETTINGS"}, {w, "Bật phát Wi-Fi", s + "TETHER_SETTINGS"},
            {w, "Vào Wi-Fi", s + "WIFI_SETTINGS"}, {l, "Cấp quyền vị trí", null}, {l, "Cấp quyền vị trí", s + "APPLICATION_DETAILS_SETTINGS"}};
        for (String[] t : steps) {
            // Clears earlier intents and keeps the last permission request so one made by this
            // click can be told apart by identity.
            started();
            Object asked = shadowOf(a).getLastRequestedPermission();
            click(t[0]);
            click(t[1]);
            Intent i = started();
            assertEquals(t[2], i == null ? null : i.getAction());
            if (t[2] == null) assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        }
        click("Kích hoạt");
        click("Nhập key");
        assertNotNull(tv(ShadowDialog.getLatestDialog(), "Mã xe: đang chờ"));
    }

    /**
     * An empty USB is written straight away, with the plate reduced to letters and digits
     * (51M-156.07 becomes 51M15607) plus the car id. Once an extra file exists each copy asks
     * first: negative cancels and keeps the USB, neutral copies alongside (4 entries), positive
     * wipes and leaves only the three kit files.
     */
    @Test public void kitCopyGoesStraightToAnEmptyUsbAndAsksWipeKeepOrCancelOtherwise() throws Exception {
        License.get(a).onCar(CAR);
        zone7();
        kit("51M-156.07");
        click("Chép vào USB");
        pick(Activity.RESULT_OK);
        until(() -> tv("Đã chép 3 file bộ cài"));
        assertEquals("51M15607\n", file("plate.txt"));
        assertEquals(CAR + "\n", file("car.txt"));
        assertTrue(new File(usb, "old.txt").createNewFile());
        ask(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(tv("Đã hủy, USB giữ"));
        ask(AlertDialog.BUTTON_NEUTRAL);
        until(() -> tv("Đã chép 3 file"));
        assertEquals(4, usb.list().length);
        ask(AlertDialog.BUTTON_POSITIVE);
        until(() -> tv("Đã xóa USB và chép 3"));
        assertEquals(new HashSet<>(List.of("car.txt", "kit.json", "plate.txt")), new HashSet<>(List.of(usb.list())));
    }

    @Test public void qrShowsAOneTimeLinkToThisCarsKit() throws Exception {
        License.get(a).onCar(CAR);
        zone7();
        kit("51m 156 07");
        click("Mã QR");
        until(() -> tv("Quét mã bằng điện thoại"));
        ImageView qr = null;
        for (View v : views(GuardUtil.currentDialog)) if (v instanceof ImageView && v.isShown()) qr = (ImageView) v;
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        assertTrue(url, url.startsWith("https://127.0.0.1:" + srv.port() + "/kit/"));
        Map<String, String> zip = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new URL(url).openStream())) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) zip.put(e.getName(), new String(z.readAllBytes()));
        }
        assertEquals("51M15607\n", zip.get("plate.txt"));
        assertEquals(CAR + "\n", zip.get("car.txt"));
        assertEquals(410, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    /**
     * A cancelled picker reports that no USB was chosen. A plate that normalizes too short, like
     * "5-1.M " giving 51M, is rejected for both QR and copy, and copying then never starts the
     * picker.
     */
    @Test public void shortPlateAndCancelledPickSaySo() {
        zone7();
        kit("51M-156.07");
        click("Chép vào USB");
        pick(Activity.RESULT_CANCELED);
        idle(0);
        assertNotNull(tv("Chưa chọn USB."));
        kit("5-1.M ");
        click("Mã QR");
        assertNotNull(tv("Nhập đúng biển số"));
        click("Chép vào USB");
        assertNull(started());
    }

    /**
     * A stored kit_other_car trial error makes the guide show a warning whose button opens the kit
     * section with numbered lines. Exactly two leading-margin spans exist, the first starting on
     * the line that begins "2.1 – Cách 1". The read-permission step shows three numbered
     * instructions.
     */
    @Test public void kitWarningOpensGuideAndStepTextIsNumbered() {
        RuntimeEnvironment.getApplication().getSharedPreferences("license", 0).edit().putString("trial_error_code", "kit_other_car").commit();
        zone7();
        click(ShadowDialog.getLatestDialog(), "Lấy bộ cài chính chủ");
        TextView body = tv("⚠️ Mazda Connect");
        String text = body.getText().toString();
        assertEquals("1. Nhập biển số xe vào ô bên dưới.", text.split("\n")[1]);
        Spanned sp = (Spanned) body.getText();
        LeadingMarginSpan[] ind = sp.getSpans(0, sp.length(), LeadingMarginSpan.class);
        assertEquals(2, ind.length);
        assertEquals(text.indexOf("\n2.1 – Cách 1") + 1, sp.getSpanStart(ind[0]));
        click("Quyền đọc");
        assertTrue(tv("1. Bấm nút bên dưới").getText().toString().matches("1\\. Bấm[^\n]*\n2\\. Tìm[^\n]*\n3\\. Bấm nút Quay lại[^\n]*"));
    }
}
