/*
 * Self-update flow: checkForUpdate posts the licence fields and the installed versionCode as JSON
 * to the stored API URL and returns an UpdateInfo, or null when nothing is newer. downloadApk
 * fetches the APK into a cache directory and checks it, and openApkInstaller hands that file to
 * the system installer through a content URI. installUpdate checks the install-packages permission
 * first, then starts ManualUpdateTask on a new thread. The API URL is kept in the "update"
 * preferences, so saveApiUrl changes where later checks go; the network methods block and throw on
 * failure.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.emoji2.text.ManualUpdateTask;

import com.pritevik.bridge.lic.License;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import common.UpdateInfo;
import provider.ProviderPaths;

/**
 * Tự cập nhật: hỏi máy chủ có bản mới không, tải APK về và mở trình cài đặt.
 */
public abstract class UpdateDownloader {

    /**
     * Preference file and key that hold the API URL; DEFAULT_API is returned while nothing has
     * been saved.
     */
    private static final String PREFS = "update";
    private static final String KEY_API = "api";
    private static final String DEFAULT_API = "https://update-server.example/api/update";

    /** Gọi mạng nên chạy ở luồng phụ. Trả null nếu đã mới (upToDate), có bản mới thì trả thông tin. Ném lỗi nếu hỏng. */
    public static UpdateInfo checkForUpdate(Context ctx) throws Exception {
        // License supplies the car, plate and key fields for the request body, and the installed
        // versionCode lets the server decide whether a newer build exists.
        License auth = License.get(ctx);
        int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;

        JSONObject body = new JSONObject();
        body.put("car", auth.carHex());
        body.put("plate", auth.plate());
        body.put("key", auth.key());
        body.put("versionCode", versionCode);

        HttpURLConnection conn = (HttpURLConnection) new URL(getApiUrl(ctx)).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // The body is written as UTF-8 and the stream is closed before getResponseCode, which
            // is the call that sends the request.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // Codes of 400 and above carry their body on the error stream; getErrorStream can
            // return null, so the read loop is skipped and an empty body parses as {}.
            InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            }
            // A body that is not JSON makes the JSONObject constructor throw, so the caller gets a
            // parse error instead of the HTTP code.
            JSONObject json = new JSONObject(buf.size() > 0 ? buf.toString("UTF-8") : "{}");

            // Any non-200 code throws, preferring the server's "error" text; a 500 with an empty
            // body gives the default message with 500 in it.
            if (code != 200) {
                throw new Exception(json.optString("error", "Máy chủ cập nhật lỗi (HTTP " + code + ")"));
            }
            // upToDate true is the only case that returns null.
            if (json.optBoolean("upToDate")) return null;

            String url = json.optString("url", "");
            if (!url.startsWith("https://")) throw new Exception("Máy chủ không trả link tải");
            Log.i("UpdateManager", "Update " + versionCode + " -> " + json.optInt("versionCode"));
            return new UpdateInfo(json.optInt("versionCode", 0), url);
        } finally {
            conn.disconnect();
        }
    }

    /** Handler của luồng chính. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Chưa được phép cài APK thì báo ở luồng chính; có quyền thì chạy tác vụ cập nhật trên luồng mới.
     */
    public static void installUpdate(Context ctx, String apiUrl) {
        // Null or whitespace-only input is treated as no URL, so ManualUpdateTask receives null
        // rather than an empty string.
        final String updateUrl = (apiUrl != null && !apiUrl.trim().isEmpty()) ? apiUrl.trim() : null;

        // From API 26, installing APKs needs the user-granted install permission; without it only
        // UpdateToast is posted to the main thread and nothing else starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ctx.getPackageManager().canRequestPackageInstalls()) {
            mainHandler.post(new UpdateToast(ctx, 0));
            return;
        }

        // The update work runs on its own thread, so this call returns at once and nothing here
        // waits for the result.
        new Thread(new ManualUpdateTask(updateUrl, ctx, null, 3)).start();
    }

    /**
     * Tải + lưu APK. Tự theo redirect (tối đa 6 bước) vì đã tắt tự động theo redirect.
     * Chỉ nhận file từ 50 KB trở lên và bắt đầu bằng "PK" (zip), không thì xoá và báo lỗi.
     * Ném lỗi nếu hỏng. Trả về file APK đã tải xong.
     */
    public static File downloadApk(Context ctx, String apkUrl, String fileName) throws Exception {
        // conn always refers to the latest connection, so the finally block can disconnect it.
        HttpURLConnection conn = null;
        try {
            String currentUrl = apkUrl;
            int hops = 0;
            int code = -1;
            // Redirects are followed by hand, at most six hops. If the sixth hop still answers
            // 3xx, the loop ends with that code and the non-200 check below throws.
            while (hops < 6) {
                URL u = new URL(currentUrl);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 PriteVikBridge-OTA");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(false);
                conn.connect();
                code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (loc == null || loc.isEmpty())
                        throw new Exception("Redirect không có Location header (HTTP " + code + ")");
                    loc = new URL(u, loc).toString();
                    // A redirect from HTTPS to any other protocol is refused, while a plain HTTP
                    // start may redirect anywhere.
                    if ("https".equalsIgnoreCase(u.getProtocol())
                            && !"https".equalsIgnoreCase(new URL(loc).getProtocol()))
                        throw new Exception("Redirect không dùng HTTPS (HTTP " + code + ")");
                    currentUrl = loc;
                    hops++;
                    Log.i("UpdateManager", "OTA redirect hop " + hops + " -> " + loc);
                    continue;
                }
                break;
            }

            // 404 gets its own message; any other non-200 code, including a leftover 3xx, throws
            // the generic one.
            if (code == 404) throw new Exception("Lỗi 404: Không tải được APK! Kiểm tra lại repo GitHub đã để Public chưa.");
            if (code != 200) throw new Exception("Lỗi máy chủ tải cập nhật (HTTP " + code + ")");

            // getContentLength gives -1 when the length is unknown, which only turns off the
            // percentage calculation.
            int total = conn.getContentLength();
            File cacheDir = ctx.getExternalCacheDir();
            if (cacheDir == null) cacheDir = ctx.getCacheDir();   // không có cache ngoài thì dùng cache trong
            File apkFile = new File(cacheDir, fileName);
            if (apkFile.exists()) apkFile.delete();
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(apkFile)) {
                byte[] buf = new byte[8192];
                long downloaded = 0;
                int lastPct = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    downloaded += n;
                    fos.write(buf, 0, n);
                    if (total > 0) {
                        // The percentage uses long arithmetic: 5,000,000 of 20,000,000 bytes gives
                        // 25.
                        int pct = (int) (downloaded * 100 / total);
                        if (pct - lastPct >= 10) {
                            lastPct = pct;
                        }
                    }
                }
                fos.flush();
            } catch (Exception e) {
                // A download cut off part-way leaves no partial APK that could be offered.
                apkFile.delete();
                throw e;
            }
            // The file must be at least 51,200 bytes (50 * 1024) and start with 'P','K', the zip
            // signature every APK has. A small HTML page served with status 200 fails these
            // checks, and the file is deleted.
            if (apkFile.length() >= 50 * 1024) {
                try {
                    int magic1;
                    int magic2;
                    // If reading the two bytes fails, control falls through to the same
                    // delete-and-throw path as a failed check.
                    try (FileInputStream fis = new FileInputStream(apkFile)) {
                        magic1 = fis.read();
                        magic2 = fis.read();
                    }
                    if (magic1 == 'P' && magic2 == 'K') {
                        return apkFile;
                    }
                } catch (Exception ignored) {
                }
            }
            apkFile.delete();
            throw new Exception("File tải về bị lỗi hoặc không phải định dạng APK!");
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** Mở trình cài đặt cho file APK đã tải, qua URI content:// của FileProvider. */
    public static void openApkInstaller(Context ctx, File apkFile) {
        // A missing or zero-length file only shows a short Toast, and no installer is opened.
        if (!apkFile.exists() || apkFile.length() == 0) {
            android.widget.Toast.makeText(ctx, "File cập nhật không tồn tại", Toast.LENGTH_SHORT).show();
            return;
        }

        ProviderPaths paths = FileProvider.a(ctx, "com.pritevik.bridge.fileprovider");
        String canonicalPath;
        try {
            // The canonical path resolves symlinks and "..", so the prefix match below compares
            // real locations.
            canonicalPath = apkFile.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + apkFile);
        }
        // chọn thư mục gốc dài nhất có chứa file
        Map.Entry root = null;
        // paths.roots maps a name, used as the first URI segment, to a root directory. The longest
        // root path that prefixes the file wins: roots /x and /x/cache both match /x/cache/u.apk,
        // and /x/cache is chosen.
        for (Map.Entry candidate : (Set<Map.Entry>) paths.roots.entrySet()) {
            String rootPath = ((File) candidate.getValue()).getPath();
            if (canonicalPath.startsWith(rootPath)
                    && (root == null || rootPath.length() > ((File) root.getValue()).getPath().length())) {
                root = candidate;
            }
        }
        if (root == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
        }
        String rootPath = ((File) root.getValue()).getPath();
        // The separator after the root is skipped unless the root already ends with a slash; root
        // /x/cache and file /x/cache/u.apk give u.apk.
        String relativePath = rootPath.endsWith("/")
                ? canonicalPath.substring(rootPath.length())
                : canonicalPath.substring(rootPath.length() + 1);
        // The root name is fully encoded, while the relative part keeps its slashes, giving a path
        // such as name/sub/u.apk.
        String encodedPath = Uri.encode((String) root.getKey()) + "/" + Uri.encode(relativePath, "/");
        Uri apkUri = new Uri.Builder().scheme("content").authority(paths.authority).encodedPath(encodedPath).build();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is required when ctx is not an Activity, and the read grant lets the installer
        // open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(intent);
    }

    public static void saveApiUrl(Context ctx, String url) {
        // apply() writes to disk asynchronously, but getApiUrl in the same process sees the new
        // value at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_API, url).apply();
    }

    public static String getApiUrl(Context ctx) {
        // checkForUpdate calls this every time, so a saved URL takes effect on the next check.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_API, DEFAULT_API);
    }
}
