/*
 * Serves a small HTTP/1.1 control API over raw sockets. handleClient reads one request per
 * connection, parses its request line, headers, optional body and query or form parameters into
 * one map, then routes on the path to HUD, licence, update, cleaning, navigation and media
 * actions. Each route answers once through a write*Response helper or serveIndexPage, which send a
 * full header block with Content-Length and Connection: close, so each connection carries exactly
 * one exchange. Activity starts and media keys are posted to the main handlers of NavDispatcher
 * and YouTubeLauncher, and slower fetches run on new threads, so most responses return before that
 * work ends.
 */
package app.bridge;

import android.content.Context;
import android.util.Log;

import com.pritevik.bridge.hud.HudState;
import com.pritevik.bridge.lic.License;
import com.pritevik.bridge.lic.LicenseCore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import nav.NavIntents;

public final class TinyHttpServer {

    /**
     * Used for every singleton lookup, preference read and activity start made while handling
     * requests.
     */
    public final Context context;
    public ServerSocket serverSocket;
    public ExecutorService executor;
    public boolean running = false;

    public TinyHttpServer(Context c) {
        this.context = c;
    }

    // Decodes "k=v&k2=v2" pairs into params; a bare key maps to ""
    public static void parseQuery(String query, HashMap<String, String> params) {
        // Pairs are handled independently and later puts replace earlier ones, so "a=1&a=2" leaves
        // a=2. A pair whose decoding throws is skipped without affecting the rest.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf("=");
            try {
                // eq > 0 requires a non-empty key; a pair like "=x" (eq == 0) falls to the
                // bare-key branch and is stored as key "=x" with value "", and an empty pair from
                // "a=1&&b=2" is dropped.
                if (eq > 0) {
                    String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                    params.put(key, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } else if (!pair.isEmpty()) {
                    params.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Sends the bytes with a 200 status and a generic binary type; write failures are swallowed,
     * so the caller cannot tell whether the client received anything.
     */
    public static void writeBinaryResponse(OutputStream out, byte[] content) {
        try {
            String headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/octet-stream\r\n" +
                    "Content-Length: " + content.length + "\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n" +
                    "\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception ignored) {}
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count; for example "é" adds 2, not
     * 1.
     */
    public static void writeHtmlResponse(OutputStream out, String html) {
        try {
            byte[] content = html.getBytes(StandardCharsets.UTF_8);
            String headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/html; charset=UTF-8\r\n" +
                    "Content-Length: " + content.length + "\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n" +
                    "\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception ignored) {}
    }

    /**
     * The reason phrase is derived from the code: 200 gives OK, 400 gives Bad Request and every
     * other code gives Not Found. The handlers pass only 200, 400 and 404. These JSON replies
     * carry the CORS headers so pages from other origins can read them.
     */
    public static void writeJsonResponse(OutputStream out, int code, String json) {
        try {
            byte[] content = json.getBytes(StandardCharsets.UTF_8);
            String headers = "HTTP/1.1 " + code + " "
                    + (code == 200 ? "OK" : code == 400 ? "Bad Request" : "Not Found") + "\r\n" +
                    "Content-Type: application/json; charset=UTF-8\r\n" +
                    "Content-Length: " + content.length + "\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                    "Access-Control-Allow-Headers: Content-Type\r\n" +
                    "Connection: close\r\n" +
                    "\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception ignored) {}
    }

    /**
     * Used for the line-based HUD and licence replies, which callers end with "\n", and for
     * multi-line debug dumps.
     */
    public static void writeTextResponse(OutputStream out, String text) {
        try {
            byte[] content = text.getBytes(StandardCharsets.UTF_8);
            String headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/plain; charset=UTF-8\r\n" +
                    "Content-Length: " + content.length + "\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n" +
                    "\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception ignored) {}
    }

    /**
     * Handles exactly one request and then closes both streams, which also closes the socket. Any
     * exception thrown outside a handler's own catch is only logged, and no response is written in
     * that case.
     */
    public final void handleClient(Socket socket) {
        try (InputStream in = socket.getInputStream();
             OutputStream out = socket.getOutputStream()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            String line = reader.readLine();
            if (line == null || line.isEmpty()) return;

            // For "GET /api/hud?gear=3 HTTP/1.1" this yields method "GET" and path
            // "/api/hud?gear=3". A request line with fewer than two tokens gets no response at
            // all.
            String[] parts = line.split(" ");
            if (parts.length < 2) return;
            String method = parts[0];
            String path = parts[1];

            // Read headers up to the blank line, noting Content-Length
            java.util.HashMap<String, String> headers = new java.util.HashMap<>();
            int contentLength = 0;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(":");
                if (colon > 0) {
                    // Header names are lowercased, so "Content-Length" and "content-length" both
                    // set the body size. An unparsable value leaves the earlier value or 0 in
                    // place. Lines with no colon, or with a colon at position 0, are ignored.
                    String hKey = line.substring(0, colon).trim().toLowerCase();
                    String hVal = line.substring(colon + 1).trim();
                    headers.put(hKey, hVal);
                    if (hKey.equals("content-length")) {
                        try {
                            contentLength = Integer.parseInt(hVal);
                        } catch (Exception ignored) {}
                    }
                }
            }

            // Read the body if there is one
            String bodyStr = "";
            if (contentLength > 0) {
                StringBuilder bodyBuilder = new StringBuilder();
                // The buffer is capped at 4096 chars, so larger bodies arrive over several reads;
                // a stream ending early stops the loop with whatever was read.
                char[] buf = new char[Math.min(contentLength, 4096)];
                int read = 0;
                while (read < contentLength) {
                    int count = reader.read(buf, 0, Math.min(buf.length, contentLength - read));
                    if (count == -1) break;
                    bodyBuilder.append(buf, 0, count);
                    // Content-Length counts bytes, so the UTF-8 length of what arrived is compared.
                    read = bodyBuilder.toString().getBytes(StandardCharsets.UTF_8).length;
                }
                bodyStr = bodyBuilder.toString();
            }

            // 1. Parse standard query parameters
            java.util.HashMap<String, String> params = new java.util.HashMap<>();
            int qIndex = path.indexOf("?");
            if (qIndex != -1) {
                // The query is cut off the path here, so every route comparison below matches the
                // bare path only.
                parseQuery(path.substring(qIndex + 1), params);
                path = path.substring(0, qIndex);
            }

            // 2. Parse POST form body parameters
            if ("POST".equalsIgnoreCase(method)) {
                // Form fields are added after the query ones, so a key present in both takes the
                // body's value. A body with no "=" is left unparsed.
                if (bodyStr.contains("=")) {
                    parseQuery(bodyStr, params);
                }
            }

            // 3. Handle paths
            if (path.equals("/api/hud")) {
                int gear = -1;
                // A missing or non-numeric gear keeps -1, since the assignment happens only when
                // parsing succeeds.
                try { gear = Integer.parseInt(params.getOrDefault("gear", "-1").trim()); }
                catch (Exception ignored) {}
                License lic = License.get(context);
                String carClient = params.get("dv");
                // The car id and the dv value are recorded on every poll, before the response
                // frame is chosen.
                lic.onCar(params.get("car"));
                com.pritevik.bridge.hud.AccessKeeper.recordCar(carClient);
                HudState hud = HudState.getInstance(context);
                String body;
                // The standby frame takes priority: a display turned off, a blocked licence or a
                // stale check all win over the allowed test below, so allowed() is consulted only
                // when none of them holds.
                if (!hud.isDisplayOn() || lic.blocked() || lic.staleCheck()) {
                    // display off, blocked or stale licence -> standby frame
                    body = "3|300|0|";
                } else if (!lic.allowed()) {
                    body = "1|0|1|CHUA KICH HOAT";
                } else {
                    // cap=1 passes 1 to composeFrame; any other value or no cap passes 0.
                    body = hud.composeFrame(gear, "1".equals(params.get("cap")) ? 1 : 0);
                }
                // With e=1 the chosen frame, including the standby or not-allowed frame, is
                // encoded for the given car before sending.
                if ("1".equals(params.get("e"))) body = NavIntents.encodeForCar(body, params.get("car"));
                writeTextResponse(out, body + "\n");

            } else if (path.equals("/api/cmu/ver")) {
                com.pritevik.bridge.hud.AccessKeeper.recordCheck(params.get("have"), params.get("bad"));
                writeTextResponse(out, com.pritevik.bridge.hud.AccessKeeper.getVersion(context) + "\n");
            } else if (path.equals("/api/cmu/pkg")) {
                byte[] apk = com.pritevik.bridge.hud.AccessKeeper.loadPackage(context);
                if (apk != null) writeBinaryResponse(out, apk);
                else writeJsonResponse(out, 404, "{\"error\":\"no package\"}");

            } else if (path.equals("/api/cmu")) {
                String ota = params.get("ota");
                // Only "0" or "1" change the update setting; any other ota value is ignored and
                // the status is still returned.
                if (ota != null && ("0".equals(ota) || "1".equals(ota)))
                    com.pritevik.bridge.hud.AccessKeeper.setUpdateEnabled(
                            context, "1".equals(ota));
                if ("1".equals(params.get("now")))
                    com.pritevik.bridge.hud.AccessKeeper.markPending();
                writeJsonResponse(out, 200,
                        com.pritevik.bridge.hud.AccessKeeper.statusJson(context));
            } else if (path.equals("/api/lic")) {
                // The licence line is produced for the car and kit values given, either of which
                // may be null when absent.
                writeTextResponse(out, License.get(context)
                        .licLine(context, params.get("car"), params.get("kit")) + "\n");

            } else if (path.equals("/api/license")) {
                writeJsonResponse(out, 200, License.get(context).json().toString());

            } else if (path.equals("/api/license/activate")) {
                // activate with the entered plate and key, then report the licence state
                LicenseCore.Result r = License.get(context).activateAny(
                        context, params.getOrDefault("plate", ""),
                        params.getOrDefault("key", ""));
                org.json.JSONObject jo = License.get(context).json();
                // The full licence JSON is extended with ok and error, where a null error becomes
                // "", and the HTTP status follows r.ok: 200 on success, 400 otherwise.
                try { jo.put("ok", r.ok); jo.put("error", r.error != null ? r.error : ""); }
                catch (Exception ignored) {}
                writeJsonResponse(out, r.ok ? 200 : 400, jo.toString());

            } else if (path.equals("/api/hud/test")) {
                HudState hud = HudState.getInstance(context);
                // Each number keeps its default when missing or unparsable: dist 0, icon 1, secs
                // 10. With dist=150 and no text, the cached frame text becomes "TEST 150".
                int dist = 0;
                try { dist = Integer.parseInt(params.getOrDefault("dist", "0")); } catch (Exception ignored) {}
                int icon = 1;
                try { icon = Integer.parseInt(params.getOrDefault("icon", "1")); } catch (Exception ignored) {}
                int secs = 10;
                try { secs = Integer.parseInt(params.getOrDefault("secs", "10")); } catch (Exception ignored) {}
                String text = params.getOrDefault("text", "TEST " + dist);
                hud.cacheFrame(icon, dist, secs, text);
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"dist\":" + dist + "}");

            } else if (path.equals("/api/hud/ruler")) {
                HudState.getInstance(context).extendHold();
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"ruler\":\"20s\"}");

            } else if (path.equals("/api/hud/display")) {
                String on = params.get("on");
                if (on != null) {
                    HudState hud = HudState.getInstance(context);
                    // Only "0" or "false" in any case turn the display off; any other value, e.g.
                    // "yes", turns it on.
                    boolean displayOn = !"0".equals(on) && !"false".equalsIgnoreCase(on);
                    // The write holds the HudState monitor. SharedPreferences apply() updates the
                    // in-memory copy at once, so the isDisplayOn read just below already sees the
                    // new value.
                    synchronized (hud) { hud.prefs.edit().putBoolean("display_on", displayOn).apply(); }
                }
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"displayOn\":"
                        + HudState.getInstance(context).isDisplayOn() + "}");

            } else if (path.equals("/api/hud/mode")) {
                // A missing m sets mode 1; a non-numeric m skips setMode and the current mode is
                // reported unchanged.
                try { HudState.getInstance(context).setMode(Integer.parseInt(params.getOrDefault("m", "1"))); } catch (Exception ignored) {}
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"mode\":" + HudState.getInstance(context).getMode() + "}");

            } else if (path.equals("/api/hud/width")) {
                // Same pattern as mode: a missing n sets width 20, an unparsable n leaves the
                // width unchanged.
                try { HudState.getInstance(context).setWidth(Integer.parseInt(params.getOrDefault("n", "20"))); } catch (Exception ignored) {}
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"width\":" + HudState.getInstance(context).getWidth() + "}");

            } else if (path.equals("/api/clean")) {
                String res = MemoryCleaner.cleanMemory(context);
                // Double quotes in the result become single quotes so the text stays inside one
                // JSON string.
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"result\":\""
                        + res.replace("\"", "'") + "\"}");

            } else if (path.equals("/api/clean/auto")) {
                String on = params.get("on");
                if (on != null)
                    MemoryCleaner.setAutoBoot(
                            context, !"0".equals(on) && !"false".equalsIgnoreCase(on));
                // The reported value is read straight from the "clean" preferences key auto_boot,
                // with true when it was never written.
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"autoOnBoot\":"
                        + context.getSharedPreferences("clean",
                            android.content.Context.MODE_PRIVATE)
                          .getBoolean("auto_boot", true) + "}");

            } else if (path.equals("/api/mazda")) {
                String on = params.get("on");
                if (on != null)
                    com.pritevik.bridge.hud.MazdaGuard.setEnabled(
                            context, !"0".equals(on) && !"false".equalsIgnoreCase(on));
                // Replies with plain text: the stored "on" flag, defaulting to true, and a status
                // description on the next line.
                writeTextResponse(out, "on="
                        + context.getSharedPreferences("mazda_shield",
                            android.content.Context.MODE_PRIVATE)
                          .getBoolean("on", true) + "\n"
                        + com.pritevik.bridge.hud.MazdaGuard.describeStatus() + "\n");

            } else if (path.equals("/api/status") || path.equals("/status")) {
                // Stays "unknown" when the package lookup throws; the port in the reply is the
                // fixed 8888, not read from serverSocket.
                String version = "unknown";
                try {
                    android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    version = pi.versionName;
                } catch (Exception ignored) {}
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"ip\":\"" + NavIntents.getLocalIp() + "\",\"port\":8888,\"version\":\"" + version + "\"}");

            } else if (path.equals("/api/home") || path.equals("/home")) {
                NavDispatcher.stopNavigation(context);
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"action\":\"home\"}");

            } else if (path.equals("/api/update/server")) {
                String server = params.get("url");
                if (server != null && server.startsWith("https://")) {
                    UpdateDownloader.saveApiUrl(context, server);
                }
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"server\":\"" + UpdateDownloader.getApiUrl(context) + "\"}");

            } else if (path.equals("/api/update") || path.equals("/update")) {
                // The url may be null when absent. The reply is sent at once and does not wait for
                // the download.
                UpdateDownloader.installUpdate(context, params.get("url"));
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"message\":\"Downloading update on car screen...\"}");

            } else if (path.equals("/api/freedrive") || path.equals("/freedrive")) {
                String pipParam = params.get("pip");
                // pip defaults to true: only "0" or "false" turn it off, and a missing pip counts
                // as true.
                final boolean findPip = !("0".equals(pipParam) || "false".equalsIgnoreCase(pipParam));
                NavDispatcher.mainHandler.post(() -> {
                    NavDispatcher.stopNavigation(context);
                    android.content.Intent intent = new android.content.Intent(context, com.pritevik.bridge.CastActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                    // context; CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
                    // stacking a new one.
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("find_pip", findPip);
                    context.startActivity(intent);
                });
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"mode\":\"freedrive\",\"pip\":" + findPip + "}");

            } else if (path.equals("/api/navigate") || path.equals("/navigate")) {
                handleNavigate(params, out);

            } else if (path.equals("/api/media") || path.equals("/media")) {
                handleMedia(params, out);

            } else if (path.equals("/api/youtube") || path.equals("/youtube")) {
                handleYoutube(params, out);

            } else if (path.equals("/api/ytsearch")) {
                handleYoutubeSearch(params, out);

            } else if (path.equals("/api/quickpicks")) {
                // refresh=1 asks QuickPicks for a fresh list; any other value passes false.
                org.json.JSONObject picks = QuickPicks.getQuickPicks(
                        context, "1".equals(params.get("refresh")));
                writeJsonResponse(out, 200, picks.toString());

            } else if (path.equals("/api/vietmap/debug")) {
                writeJsonResponse(out, 200,
                    NavDispatcher.getDiagnostics(context).toString());

            } else if (path.equals("/api/hud/debug")) {
                // Builds one plain-text report from the HUD state JSON and three labelled
                // sections, in a fixed order.
                StringBuilder dbg = new StringBuilder();
                dbg.append(HudState.getInstance(context).toJson().toString()).append("\n\n");
                dbg.append("--- NOTIFICATIONS ---\n").append(com.pritevik.bridge.hud.NavListener.recentDump()).append("\n");
                dbg.append("--- WYN ---\n").append(com.pritevik.bridge.hud.WynReader.lastDump()).append("\n");
                dbg.append("--- GPS ---\n").append(com.pritevik.bridge.hud.LocationTracker.getGpsStatus());
                writeTextResponse(out, dbg.toString());
            } else if (path.equals("/api/hud/arrowcheck")) {
                String iconQ = params.get("icon");
                if (iconQ != null) {
                    // An unparsable icon skips saving silently; the report is returned either way.
                    try {
                        com.pritevik.bridge.hud.ArrowCheckStore.saveResult(context,
                                Integer.parseInt(iconQ.trim()),
                                params.get("seen"), params.get("note"));
                    } catch (Exception ignored) {}
                }
                writeTextResponse(out, com.pritevik.bridge.hud.ArrowCheckStore
                        .buildReport(context));
            } else if (path.equals("/hud-arrows")) {
                writeHtmlResponse(out, com.pritevik.bridge.hud.ArrowCheckStore
                        .buildHtmlPage(context));
            } else if (path.equals("/api/hud/arrowfix")) {
                String iconQ = params.get("icon");
                String keyQ = params.get("key");
                // A fix is saved only when both icon and key are present; the key is trimmed
                // first.
                if (iconQ != null && keyQ != null) {
                    try {
                        com.pritevik.bridge.hud.ArrowHud.saveFix(
                                Integer.parseInt(iconQ.trim()), context, keyQ.trim());
                    } catch (Exception ignored) {}
                }
                writeTextResponse(out, com.pritevik.bridge.hud.ArrowHud
                        .describeFixes(context));
            } else if (path.equals("/api/hud/icons")
                    || path.equals("/hud-map")) {
                writeHtmlResponse(out, com.pritevik.bridge.hud.ArrowHud
                        .buildFixPage(context));
            } else if (path.equals("/api/hud/navlog")) {
                int n = 400;
                // n defaults to 400 and is clamped to 10..3000, e.g. n=5 gives 10, n=99999 gives
                // 3000, and a non-numeric n gives 400.
                try { n = Integer.parseInt(params.getOrDefault("n", "400")); }
                catch (Exception ignored) {}
                writeTextResponse(out, com.pritevik.bridge.hud.NavListener
                        .fileDump(Math.max(10, Math.min(n, 3000))));
            } else if (path.equals("/") || path.equals("/index.html")) {
                serveIndexPage(out);

            } else {
                writeJsonResponse(out, 404, "{\"error\":\"Not found\"}");
            }
        } catch (Exception e) {
            Log.e("TinyHttpServer", "Error handling request", e);
        }
    }

    public final void handleNavigate(java.util.HashMap<String, String> params, OutputStream out) {
        // app defaults to "combo". pip follows the same rule as the freedrive route: only "0" or
        // "false" disable it.
        String app = params.getOrDefault("app", "combo");
        String pipParam = params.get("pip");
        boolean findPip = !("0".equals(pipParam) || "false".equalsIgnoreCase(pipParam));
        
        // Both spellings of free drive share the freedrive route's behaviour: stop navigation,
        // then bring up CastActivity on the main thread.
        if ("freedrive".equalsIgnoreCase(app) || "free_drive".equalsIgnoreCase(app)) {
            NavDispatcher.mainHandler.post(() -> {
                NavDispatcher.stopNavigation(context);
                android.content.Intent intent = new android.content.Intent(context, com.pritevik.bridge.CastActivity.class);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("find_pip", findPip);
                context.startActivity(intent);
            });
            writeJsonResponse(out, 200, "{\"status\":\"ok\",\"mode\":\"freedrive\",\"pip\":" + findPip + "}");
            return;

        } else if ("vietmap".equalsIgnoreCase(app)) {
            // The launch-intent check turns a missing app into an error reply sent with HTTP 200;
            // the failure is reported only in the status field.
            android.content.Intent check = context.getPackageManager()
                    .getLaunchIntentForPackage(NavDispatcher.findVietmapPackage(context));
            if (check == null) {
                writeJsonResponse(out, 200, "{\"status\":\"error\",\"message\":\"Chưa cài Vietmap Live trên màn hình xe\"}");
                return;
            }
            String dest = params.get("dest");
            // A dest made only of spaces counts as missing here, so q is tried instead. The
            // generic path below falls back only when dest is empty.
            if (dest == null || dest.trim().isEmpty()) dest = params.get("q");
            if (dest != null && !dest.trim().isEmpty()) {
                try {
                    String method = NavDispatcher.shareLocation(context, dest.trim());
                    writeJsonResponse(out, 200, "{\"status\":\"ok\",\"app\":\"vietmap\",\"method\":\""
                            + method.replace("\"", "") + "\"}");
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of throwing while building the reply.
                    writeJsonResponse(out, 200,
                            "{\"status\":\"error\",\"message\":\""
                            + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
                }
            } else {
                // no destination: just open Vietmap
                NavDispatcher.navigate(context, app, null, findPip, null);
                writeJsonResponse(out, 200, "{\"status\":\"ok\",\"app\":\"vietmap\",\"method\":\"open\"}");
            }
            return;
        }

        String dest = params.get("dest");
        // A dest of spaces is not empty, so it is kept; the trim check next then rejects it with
        // 400 without trying q.
        if (dest == null || dest.isEmpty()) dest = params.get("q");
        
        if (dest != null && !dest.trim().isEmpty()) {
            // The callback ignores its message, and the reply is sent without waiting for the
            // navigation result.
            NavDispatcher.navigate(context, app, dest, findPip, msg -> {
            });
            // Quotes in dest are backslash-escaped for the JSON string; app is echoed as given.
            writeJsonResponse(out, 200, "{\"status\":\"ok\",\"app\":\"" + app + "\",\"pip\":" + findPip + ",\"dest\":\"" + dest.replace("\"", "\\\"") + "\"}");
        } else {
            writeJsonResponse(out, 400, "{\"status\":\"error\",\"message\":\"Destination 'dest' or 'q' is required\"}");
        }
    }

    public final void handleMedia(java.util.HashMap<String, String> params, OutputStream out) {
        // action defaults to play_pause; unrecognised actions also send play/pause because the
        // event starts as that key and the switch leaves it unchanged.
        String action = params.getOrDefault("action", "play_pause");
        // The key is built and dispatched on the main thread. The reply below is written
        // immediately, before dispatch runs.
        YouTubeLauncher.mainHandler.post(() -> {
            android.view.KeyEvent event = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            switch (action) {
                case "play":
                case "pause":
                case "play_pause":
                    event = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    break;
                case "next":
                    event = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_NEXT);
                    break;
                case "prev":
                case "previous":
                    event = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    break;
            }
            YouTubeLauncher.dispatchMediaKeyEventToYouTube(context, event);
        });
        writeJsonResponse(out, 200, "{\"status\":\"ok\",\"action\":\"" + action + "\"}");
    }

    public final void handleYoutube(java.util.HashMap<String, String> params, OutputStream out) {
        // type defaults to "music"; query is taken from query, or from q when query is missing or
        // empty.
        String type = params.getOrDefault("type", "music");
        String query = params.get("query");
        if (query == null || query.isEmpty()) query = params.get("q");
        
        if (query != null && !query.trim().isEmpty()) {
            final String trimmed = query.trim();
            // The trimmed query is recorded and handed to the playback context, while the
            // untrimmed one goes to the channel fetch.
            QuickPicks.recordSearch(context, trimmed);
            YouTubeLauncher.mainHandler.post(() -> com.pritevik.bridge.CastActivity.updatePlaybackContext(type, trimmed));
            // src=chip sends a null search, so only the ch value drives the channel fetch.
            final boolean snapOnly = "chip".equals(params.get("src"));
            final String  chSearch = snapOnly ? null : query;
            final String  chQuery  = params.get("ch");
            // The channel fetch runs on its own thread, and the reply does not wait for it.
            new Thread(() -> com.pritevik.bridge.CastActivity.fetchChannelPlaylist(chSearch, chQuery)).start();

            writeJsonResponse(out, 200, "{\"status\":\"ok\",\"type\":\"" + type + "\",\"query\":\"" + query.replace("\"", "\\\"") + "\"}");
        } else {
            writeJsonResponse(out, 400, "{\"status\":\"error\",\"message\":\"Query parameter is required\"}");
        }
    }

    public final void handleYoutubeSearch(java.util.HashMap<String, String> params, OutputStream out) {
        String query = params.get("q");
        // A blank q is rejected with 400 before any thread is started.
        if (query == null || query.trim().isEmpty()) {
            writeJsonResponse(out, 400, "{\"status\":\"error\",\"message\":\"Thiếu từ khoá\"}");
            return;
        }
        // The background extraction starts before the search and runs regardless of whether the
        // search succeeds.
        new Thread(() -> com.pritevik.bridge.YouTubeMusicController.extractAudioInfoAgnostic(query)).start();
        try {
            org.json.JSONObject resp = new org.json.JSONObject();
            resp.put("status", "ok");
            // retry once when the first search returns nothing
            String trimmed = query.trim();
            org.json.JSONArray items = NavIntents.searchYouTube(trimmed);
            // The search runs on this connection's thread, so a slow search delays the reply; an
            // empty first result triggers exactly one more attempt.
            if (items.length() == 0) items = NavIntents.searchYouTube(trimmed);
            resp.put("items", items);
            writeJsonResponse(out, 200, resp.toString());
        } catch (Exception e) {
            Log.w("TinyHttpServer", "ytsearch failed", e);
            // A failed search still answers with HTTP 200; the failure shows only in the status
            // field.
            writeJsonResponse(out, 200, "{\"status\":\"error\","
                    + "\"message\":\"Không tìm được — thử nút Bắn thẳng\"}");
        }
    }

    public final void serveIndexPage(OutputStream out) {
        byte[] content;
        try {
            // The whole asset is read into memory so its exact byte length can go into
            // Content-Length.
            InputStream in = context.getAssets().open("web/index.html");
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            content = baos.toByteArray();
            in.close();
        } catch (Exception e) {
            // When the asset cannot be read, a small built-in page showing the device IP and port
            // 8888 is served instead.
            content = ("<!DOCTYPE html><html><body style='background:#111;color:#fff;font-family:sans-serif;padding:20px;'>" +
                    "<h1>DUDU Cast</h1>" +
                    "<p>Running on " + NavIntents.getLocalIp() + ":8888</p>" +
                    "</body></html>").getBytes(StandardCharsets.UTF_8);
        }

        try {
            // Unlike writeHtmlResponse, these headers carry the CORS origin header and no
            // Cache-Control line.
            String headers = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/html; charset=UTF-8\r\n" +
                    "Content-Length: " + content.length + "\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Connection: close\r\n" +
                    "\r\n";
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception ignored) {}
    }
}
