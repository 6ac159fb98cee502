/*
 * Drives the bridge service's HTTP API and its navigation helpers under Robolectric and checks
 * which activity intents they start. Each HTTP test starts the service on first use through get.
 * It fakes installed apps and their intent filters through install and addFilter. It then waits
 * with await, which idles the main looper and drains started activities into the shared seen list,
 * so intents not yet matched stay available for later predicates. Timed behavior is checked by
 * advancing the main looper clock by fixed durations. setUp resets shared state before every test,
 * and tearDown destroys the service only if one was started.
 */
package app.bridge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import com.pritevik.bridge.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = host.Start.Geo.class)
public class NavigationTest {
    /**
     * MAPS is compared with Intent.getPackage, while VM is in flattened ComponentName form
     * (package/.Class) so install can unflatten it into a component.
     */
    static final String MAPS = "com.google.android.apps.maps", VM = "vn.vietmap.live/.MainActivity";
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sa = shadowOf(app);
    /**
     * Started intents drained from the shadow application but not yet claimed by an await
     * predicate; kept across await calls so an intent started earlier is not lost while a test
     * first waits for a different one.
     */
    final List<Intent> seen = new ArrayList<>();
    /**
     * Null until the first get call, so tests that never touch HTTP never start the service.
     */
    ServiceController<BridgeService> sc;

    /**
     * CastActivity.instance is static, so it is cleared to keep an activity built in one test from
     * being seen by the next.
     */
    @Before public void setUp() throws Exception { TestSupport.reset(); CastActivity.instance = null; }

    @After public void tearDown() { if (sc != null) sc.destroy(); }

    /**
     * Returns the whole response text, status line included, so tests can match either the status
     * or JSON fragments in it.
     */
    String get(String path) throws Exception {
        if (sc == null) sc = TestSupport.startService();
        return TestSupport.http("GET", path, null);
    }

    /**
     * Form-encodes query values so Vietnamese letters and spaces survive in the URL; a space
     * becomes +.
     */
    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /**
     * Registers a fake package with one exported activity from a flattened name such as
     * "pkg/.Cls", where the leading dot is expanded against the package, then adds one intent
     * filter per spec; the component is returned so a test can add filters later.
     */
    ComponentName install(String cls, String... specs) throws Exception {
        ComponentName cn = ComponentName.unflattenFromString(cls);
        PackageInfo pi = new PackageInfo();
        ActivityInfo ai = new ActivityInfo();
        // Package and activity share the package name and one ApplicationInfo object, so the
        // activity belongs to the installed package.
        pi.packageName = ai.packageName = cn.getPackageName();
        pi.applicationInfo = ai.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        ai.name = cn.getClassName();
        ai.exported = true;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(ai);
        for (String s : specs) addFilter(cn, s);
        return cn;
    }

    void addFilter(ComponentName cn, String spec) throws Exception {
        String[] w = spec.split(" ");
        IntentFilter f = new IntentFilter(w[0].contains(".") ? w[0] : "android.intent.action." + w[0]);
        // Implicit intents sent with startActivity carry the DEFAULT category and only match
        // filters declaring it, so every non-MAIN filter needs it; MAIN gets LAUNCHER so the app
        // can be opened as a launcher entry.
        f.addCategory(w[0].equals("MAIN") ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        for (int i = 1; i < w.length; i++) {
            if (w[i].endsWith(":")) f.addDataScheme(w[i].substring(0, w[i].length() - 1));
            else if (w[i].contains("/")) f.addDataType(w[i]);
            else f.addDataAuthority(w[i], null);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /**
     * Polls up to 200 rounds with a 25 ms sleep, about 5 s in all, because the service answers on
     * other threads and may start the activity after the HTTP reply. Each round runs pending
     * main-looper tasks, moves newly started intents into seen, and returns and removes the first
     * one there that matches p. It throws an AssertionError when nothing matches in time.
     */
    Intent await(Predicate<Intent> p) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            for (Intent it; (it = sa.getNextStartedActivity()) != null; ) seen.add(it);
            // Returning right after remove keeps the for-each loop from stepping over the changed
            // list.
            for (Intent it : seen) if (p.test(it)) { seen.remove(it); return it; }
            Thread.sleep(25);
        }
        throw new AssertionError("no such activity started");
    }

    Intent maps() throws Exception { return await(i -> MAPS.equals(i.getPackage())); }

    /**
     * Checks for a navigation URI and cuts the 20-character "google.navigation:q=" prefix and the
     * 7-character "&mode=d" suffix before URI-decoding, so
     * "google.navigation:q=21.0285,105.8542&mode=d" yields "21.0285,105.8542". The failure message
     * is the full data string.
     */
    static String mapsDest(Intent i) {
        String d = i.getDataString();
        assertTrue(d, d.startsWith("google.navigation:q=") && d.endsWith("&mode=d"));
        return Uri.decode(d.substring(20, d.length() - 7));
    }

    /**
     * A place name given as dest is expected to reach the maps app as coordinates, not as the
     * name.
     */
    @Test public void navigatePlaceNameStartsMaps() throws Exception {
        assertTrue(get("/api/navigate?app=google&dest=" + enc("Chợ Bến Thành")).contains("\"status\":\"ok\""));
        assertEquals("10.7725,106.698", mapsDest(maps()));
    }

    /**
     * With the VM app installed and a CastActivity present, combo first shares a maps link with VM
     * and starts maps exactly at the 1 s mark. The cast screen is in picture-in-picture only after
     * a further 1200 ms.
     */
    @Test public void comboSharesWithVietmapThenMapsASecondLater() throws Exception {
        install(VM, "MAIN", "SEND text/plain");
        CastActivity cast = Robolectric.buildActivity(CastActivity.class).setup().get();
        get("/api/navigate?app=combo&dest=21.0285,105.8542");
        Intent share = await(i -> Intent.ACTION_SEND.equals(i.getAction()));
        assertEquals("vn.vietmap.live", share.getComponent().getPackageName());
        assertEquals("https://maps.google.com/?q=21.0285,105.8542", share.getStringExtra(Intent.EXTRA_TEXT));
        // The split of 900 ms plus 100 ms pins the maps start to after 900 ms and no later than
        // 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(sa.getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("21.0285,105.8542", mapsDest(maps()));
        assertFalse(cast.isInPictureInPictureMode());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(cast.isInPictureInPictureMode());
    }

    /**
     * A blank destination reports "Destination is empty", and the VM target reports a
     * not-installed message until the package exists. With VM installed, a query is shared as the
     * name plus a search link, and a request with no destination opens the app through its
     * launcher intent.
     */
    @Test public void vietmapSharesOpensOrReportsMissing() throws Exception {
        List<String> errs = new ArrayList<>();
        NavDispatcher.navigate(app, "google", " ", false, errs::add);
        new WorkerTask("vietmap", app, "abc", null, false, errs::add).run();
        assertEquals("Destination is empty", errs.get(0));
        assertTrue(errs.get(1).startsWith("Chưa cài Vietmap Live"));
        assertTrue(get("/api/navigate?app=vietmap&dest=abc").contains("Chưa cài Vietmap Live"));
        install(VM, "MAIN", "SEND text/plain");
        assertTrue(get("/api/navigate?app=vietmap&q=" + enc("Hồ Tây"))
                .contains("\"method\":\"share:vn.vietmap.live.MainActivity\""));
        // The shared text is the name on its own line followed by a search URL whose query is
        // percent-encoded UTF-8, with %20 for the space rather than the + used in the request.
        assertEquals("Hồ Tây\nhttps://www.google.com/maps/search/?api=1&query=H%E1%BB%93%20T%C3%A2y",
                await(i -> true).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(get("/api/navigate?app=vietmap").contains("\"method\":\"open\""));
        Intent open = await(i -> i.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("vn.vietmap.live", open.getComponent().getPackageName());
    }

    /**
     * freedrive launches CastActivity with find_pip true followed by a HOME intent, and a
     * CastActivity built from that intent is in picture-in-picture; pip=0 on navigate makes the
     * next cast intent carry find_pip false.
     */
    @Test public void freedriveOpensCastScreenInPip() throws Exception {
        assertTrue(get("/api/freedrive").contains("\"pip\":true"));
        Intent cast = await(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(CastActivity.class.getName()));
        assertTrue(cast.getBooleanExtra("find_pip", false));
        await(i -> i.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(Robolectric.buildActivity(CastActivity.class, cast).setup().get().isInPictureInPictureMode());
        get("/api/navigate?app=freedrive&pip=0");
        // The default is true so a missing extra fails the assert instead of passing it.
        assertFalse(await(i -> i.hasExtra("find_pip")).getBooleanExtra("find_pip", true));
    }

    @Test public void homeLeavesNavigation() throws Exception {
        assertTrue(get("/api/home").contains("\"action\":\"home\""));
        Intent home = await(i -> Intent.ACTION_MAIN.equals(i.getAction()));
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Each media action must dispatch a key-down (action 0) then a key-up (action 1) for its key
     * code, in request order, giving down/up for next followed by down/up for previous.
     */
    @Test public void mediaSendsKeyDownAndUp() throws Exception {
        get("/api/media?action=next");
        get("/api/media?action=previous");
        shadowOf(getMainLooper()).idle();
        StringBuilder got = new StringBuilder();
        for (KeyEvent k : shadowOf((AudioManager) sc.get().getSystemService(Context.AUDIO_SERVICE))
                .getDispatchedMediaKeyEvents()) got.append(k.getAction()).append(':').append(k.getKeyCode()).append(' ');
        int n = KeyEvent.KEYCODE_MEDIA_NEXT, p = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        assertEquals("0:" + n + " 1:" + n + " 0:" + p + " 1:" + p + " ", got.toString());
    }

    /**
     * A music app that handles MEDIA_PLAY_FROM_SEARCH and a video app that views https links on
     * its host are installed. checkActivities makes starting an intent with no matching activity
     * throw instead of being recorded. Music queries must go to the music package with a query
     * extra, video queries to the video package as a results URL, and an empty q answers 400.
     */
    @Test public void youtubeOpensQueryInMusicOrVideoApp() throws Exception {
        install("com.google.android.apps.youtube.music/.MusicActivity", "MAIN",
                "android.media.action.MEDIA_PLAY_FROM_SEARCH");
        install("com.google.android.youtube/.HomeActivity", "MAIN", "VIEW https: www.youtube.com");
        sa.checkActivities(true);
        Robolectric.buildActivity(CastActivity.class).setup();
        assertTrue(get("/api/youtube?type=music&q=" + enc("Sơn Tùng")).contains("\"type\":\"music\""));
        Intent m = await(i -> i.getPackage() != null);
        assertEquals("android.media.action.MEDIA_PLAY_FROM_SEARCH", m.getAction());
        assertEquals("com.google.android.apps.youtube.music", m.getPackage());
        assertEquals("Sơn Tùng", m.getStringExtra("query"));
        get("/api/youtube?type=video&q=lofi");
        Intent v = await(i -> i.getPackage() != null);
        assertEquals("com.google.android.youtube", v.getPackage());
        assertEquals("https://www.youtube.com/results?search_query=lofi", v.getDataString());
        assertTrue(get("/api/youtube?q=").startsWith("HTTP/1.1 400"));
    }

    @Test public void ytsearchNeedsQueryAndReportsFailedSearch() throws Exception {
        assertTrue(get("/api/ytsearch").startsWith("HTTP/1.1 400"));
        assertTrue(get("/api/ytsearch?q=abc").contains("\"status\":\"error\""));
    }

    @Test public void extractCoordinates() {
        assertEquals("21.0285,105.8542", NavDispatcher.extractCoordinates("https://g.co/maps/@21.0285,105.8542,15z"));
        assertNull(NavDispatcher.extractCoordinates("https://g.co/maps/@10,20,15z"));
        assertEquals("10.77,106.69", NavDispatcher.extractCoordinates("/data=!3d10.77!4d106.69"));
        assertEquals("1.5,2.5", NavDispatcher.extractCoordinates("@1.5,2.5/data=!3d3.5!4d4.5"));
        assertEquals("10.5,106.5", NavDispatcher.extractCoordinates("?sll=10.5%2C106.5"));
        assertEquals("-33.86,151.2", NavDispatcher.extractCoordinates("?saddr=x&daddr=-33.86,151.2"));
        assertNull(NavDispatcher.extractCoordinates("?q=Ben+Thanh"));
        assertNull(NavDispatcher.extractCoordinates(null));
    }

    /**
     * The result grows with the filters added. With no package it throws the not-installed
     * message, and with only a launcher it returns "open". VIEW geo: gives "view:" with a geo URI
     * holding the coordinates found in the text, or geo:0,0 with the encoded text as q. VIEW
     * https: switches coordinates to a maps https link. SEND text/plain gives "share:" with the
     * trimmed text as EXTRA_TEXT.
     */
    @Test public void shareLocationFallsBackFromShareToViewToOpen() throws Exception {
        try {
            NavDispatcher.shareLocation(app, "x");
            fail();
        } catch (RuntimeException e) { assertEquals("Chưa cài Vietmap Live (vn.vietmap.live)", e.getMessage()); }
        ComponentName cn = install(VM, "MAIN");
        assertEquals("open", NavDispatcher.shareLocation(app, "21.03, 105.85"));
        // shareLocation starts its activity synchronously, so the intent is read straight off the
        // shadow queue without await.
        assertTrue(sa.getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
        addFilter(cn, "VIEW geo:");
        assertEquals("view:vn.vietmap.live.MainActivity", NavDispatcher.shareLocation(app, "see 21.03,105.85"));
        assertEquals("geo:21.03,105.85?q=21.03,105.85", sa.getNextStartedActivity().getDataString());
        NavDispatcher.shareLocation(app, "Hồ Tây");
        assertEquals("geo:0,0?q=H%E1%BB%93%20T%C3%A2y", sa.getNextStartedActivity().getDataString());
        addFilter(cn, "VIEW https:");
        NavDispatcher.shareLocation(app, "21.03, 105.85");
        assertEquals("https://maps.google.com/?q=21.03,105.85", sa.getNextStartedActivity().getDataString());
        addFilter(cn, "SEND text/plain");
        assertEquals("share:vn.vietmap.live.MainActivity",
                NavDispatcher.shareLocation(app, " pin https://maps.app.goo.gl/x "));
        assertEquals("pin https://maps.app.goo.gl/x", sa.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Runs a NavigationResolver on this thread with the google target and returns the destination
     * of the maps intent it starts.
     */
    String resolve(String input) throws Exception {
        new NavigationResolver(app, input, "google", false, null).run();
        return mapsDest(maps());
    }

    @Test public void resolverFollowsLinksAndKeepsCoordinates() throws Exception {
        // Port 0 picks a free port; the handler reads the bound port back to build the redirect
        // target.
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hs.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            byte[] b = "<meta content=\"/maps/data=!3d21.0288!4d105.8525\">".getBytes(StandardCharsets.UTF_8);
            if (p.equals("/s")) x.getResponseHeaders().add("Location",
                    "http://127.0.0.1:" + hs.getAddress().getPort() + "/maps/@10.7725,106.698,17z");
            // A length of -1 sends no body for the redirect and 404 replies, while the 200 reply
            // declares the exact byte length it writes.
            x.sendResponseHeaders(p.equals("/s") ? 302 : p.equals("/b") ? 200 : 404, p.equals("/b") ? b.length : -1);
            if (p.equals("/b")) x.getResponseBody().write(b);
            x.close();
        });
        hs.start();
        try {
            String u = "http://127.0.0.1:" + hs.getAddress().getPort();
            assertEquals("21.0285,105.8542", resolve(" 21.0285 , 105.8542 "));
            assertEquals("10.7725,106.698", resolve(u + "/s"));
            assertEquals("21.0288,105.8525", resolve(u + "/b"));
            assertEquals("Quán Ốc Oanh", resolve(u + "/maps/place/Qu%C3%A1n+%E1%BB%90c+Oanh/data=x"));
            assertEquals("Sân bay Xa", resolve(u + "/search?q=S%C3%A2n+bay+Xa"));
            assertEquals("10.8185,106.6588", resolve(u + "/search?api=1&query=" + enc("Sân bay Tân Sơn Nhất")));
        } finally { hs.stop(0); }
    }
}
