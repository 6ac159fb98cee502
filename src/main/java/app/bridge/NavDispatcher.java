/*
 * Routes navigation requests and other hand-offs to external map apps. navigate posts the
 * freedrive and named-app targets straight to the main-thread mainHandler, and sends any other
 * target with a non-blank destination to a NavigationResolver on a new thread. Launching, sharing
 * and diagnostics first resolve the target package through findVietmapPackage, which scans
 * installed packages and then probes a fixed candidate list. shareLocation stores the route it
 * took in lastMethod, and getDiagnostics reports that value alongside the activities that would
 * accept share, geo and HTTPS map intents for the package.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import control.ClientHandler;
import control.DelayedAction;
import nav.NavCallback;

/**
 * Dispatches navigation requests to Vietmap Live or Google Maps.
 *
 * Targets:
 *   freedrive / free_drive:  posts an {@link ActionRunnable} on the main thread
 *   vietmap:                 posts a {@link ClientHandler} on the main thread
 *   anything else:           resolves the destination on a worker thread
 *                            ({@link NavigationResolver})
 */
public abstract class NavDispatcher {

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * calls navigate, openGoogleMaps or stopNavigation; it carries both immediate posts and the
     * 1200 ms delayed ones.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Finds an installed Vietmap package, falling back to the default package name. */
    public static String findVietmapPackage(android.content.Context context) {
        android.content.pm.PackageManager pm = context.getPackageManager();

        // 1. Dynamic detection: scan ALL installed packages for vietmap/vmlive keywords
        try {
            // The first package in the list returned by getInstalledPackages whose lowercased name
            // contains either keyword wins, so when several match, the result depends on that
            // list's order.
            java.util.List<android.content.pm.PackageInfo> packages = pm.getInstalledPackages(0);
            
            if (packages != null) {
                for (android.content.pm.PackageInfo pi : packages) {
                    String pkgName = pi.packageName;
                    if (pkgName == null) continue;
                    String pkgLower = pkgName.toLowerCase();
                    if (pkgLower.contains("vietmap") || pkgLower.contains("vmlive")) {
                        Log.i("NavDispatcher", "Found dynamic Vietmap package: " + pi.packageName);
                        return pi.packageName;
                    }
                }
            }
        } catch (Exception e) {
            // A failed query is only logged, and the search continues with the candidate probes
            // below instead of giving up.
            Log.w("NavDispatcher", "Error querying installed packages: " + e.getMessage());
        }

        // 2. Hardcoded fallback iteration
        String[] candidates = {
            "vn.vietmap.live",
            "vn.vietmap.live.pro",
            "com.vietmap.live",
            "vn.vietmap.hud",
            "vn.vietmap.s2",
            "vn.vietmap.s1"
        };

        // Candidates are tried in array order, and the first one installed is returned.
        for (String pkg : candidates) {
            try {
                // getPackageInfo throws when the package is absent; the empty catch turns that
                // into "try the next candidate".
                pm.getPackageInfo(pkg, 0);
                Log.i("NavDispatcher", "Found candidate Vietmap package: " + pkg);
                return pkg;
            } catch (Exception ignored) {}
        }
        
        // This name is returned even when nothing is installed, so callers cannot treat a returned
        // name as proof of installation; launchVietmap and shareLocation check for a null launch
        // intent, and getDiagnostics records installed=false.
        return "vn.vietmap.live"; // Fallback
    }

    /** App Info for debugging */
    public static org.json.JSONObject getDiagnostics(android.content.Context context) {
        // Every probe below writes into this one object, so a failure part-way through still
        // returns the keys gathered before it, plus an error key.
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            String pkg = findVietmapPackage(context);
            android.content.pm.PackageManager pm = context.getPackageManager();
            result.put("package", pkg);
            try {
                android.content.pm.PackageInfo pi = pm.getPackageInfo(pkg, 0);
                // versionName is only present when the package resolves; otherwise the report
                // carries installed=false and no version, and the intent queries still run against
                // the name.
                result.put("version", pi.versionName);
            } catch (Exception ex) { result.put("installed", false); }

            // Which activities handle SEND with text/plain for this package?
            java.util.List<android.content.pm.ResolveInfo> shareActs =
                    pm.queryIntentActivities(
                            new android.content.Intent(android.content.Intent.ACTION_SEND)
                                    .setType("text/plain").setPackage(pkg), 0);
            result.put("shareTargets", activityNames(shareActs));

            // Which activities handle geo: for this package?
            java.util.List<android.content.pm.ResolveInfo> geoActs =
                    pm.queryIntentActivities(
                            new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse("geo:0,0?q=test")).setPackage(pkg), 0);
            result.put("geoTargets", activityNames(geoActs));

            // Which activities handle HTTPS maps links?
            java.util.List<android.content.pm.ResolveInfo> linkActs =
                    pm.queryIntentActivities(
                            new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse("https://maps.app.goo.gl/test")).setPackage(pkg), 0);
            result.put("mapsLinkTargets", activityNames(linkActs));
            // Empty until shareLocation succeeds at least once in this process.
            result.put("lastMethod", lastMethod);
        } catch (Exception e) {
            // put can itself throw a JSONException, hence the nested try; the second failure is
            // dropped so the method still returns.
            try { result.put("error", e.getMessage()); } catch (Exception e2) {}
        }
        return result;
    }

    /**
     * A null list gives an empty array; otherwise activity class names keep the order in which the
     * package manager resolved them.
     */
    public static org.json.JSONArray activityNames(java.util.List<android.content.pm.ResolveInfo> acts) {
        org.json.JSONArray arr = new org.json.JSONArray();
        if (acts != null) for (android.content.pm.ResolveInfo ri : acts)
            arr.put(ri.activityInfo.name);
        return arr;
    }

    // Last share method used (for diagnostics)
    public static volatile String lastMethod = "";

    /** Initiate navigation to destination using target app. */
    public static void navigate(android.content.Context ctx,
                                String target,
                                String destination,
                                boolean autoResume,
                                NavCallback cb) {
        // Matching ignores case, and a null target matches neither branch because
        // equalsIgnoreCase(null) is false, so it falls through to the destination check.
        if ("freedrive".equalsIgnoreCase(target) || "free_drive".equalsIgnoreCase(target)) {
            // The destination and callback are not used on this path; only the context and
            // autoResume flag reach the runnable.
            mainHandler.post(new ActionRunnable(ctx, autoResume, 0));
            return;
        }
        if ("vietmap".equalsIgnoreCase(target)) {
            // The destination is ignored here too; the callback is handed to the posted
            // ClientHandler.
            mainHandler.post(new ClientHandler(ctx, 4, cb));
            return;
        }
        // The empty-destination check applies only to the remaining targets, and the error is
        // reported synchronously on the caller's thread, skipped when cb is null.
        if (destination == null || destination.trim().isEmpty()) {
            if (cb != null) cb.onError("Destination is empty");
            return;
        }

        final String addr = destination.trim();
        // Each request gets its own new thread, and the resolver receives the trimmed address.
        new Thread(new NavigationResolver(ctx, addr, target, autoResume, cb)).start();
    }

    public static void openGoogleMaps(android.content.Context ctx, String dest, boolean autoResume) {
        // google.navigation:q=ADDRESS → Google Maps directly
        try {
            // Uri.encode escapes the destination so spaces, commas or & in an address cannot break
            // the query; for example "Ben Thanh" becomes q=Ben%20Thanh.
            android.net.Uri uri = android.net.Uri.parse(
                    "google.navigation:q=" + android.net.Uri.encode(dest) + "&mode=d");
            android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW, uri);
            // Pinning the package makes startActivity throw when that app is missing, which is
            // what sends control to the geo: branch in the catch.
            intent.setPackage("com.google.android.apps.maps");
            // NEW_TASK is required because ctx may be a non-Activity context such as a service.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
            // The toast appears only when the first launch succeeded, not on the geo: fallback.
            android.widget.Toast.makeText(ctx, "Google Maps: " + dest,
                    android.widget.Toast.LENGTH_SHORT).show();
            
            if (autoResume) {
                // Resuming is deferred 1200 ms on the main thread so the maps activity has time to
                // come up first.
                mainHandler.postDelayed(
                        new DelayedAction(ctx, 6),
                        1200);
            }
        } catch (Exception e) {
            // fallback geo:
            android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("geo:0,0?q=" + android.net.Uri.encode(dest)));
            // The fallback intent has no package set, so any app that handles geo: may open it; if
            // this startActivity throws, the exception propagates to the caller.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            if (autoResume)
                mainHandler.postDelayed(
                        new DelayedAction(ctx, 7),
                        1200);
        }
    }

    /** Launch Vietmap Live (no navigation). */
    public static void launchVietmap(android.content.Context ctx) {
        String pkg = findVietmapPackage(ctx);
        android.content.pm.PackageManager pm = ctx.getPackageManager();
        // A null launch intent means the returned package is not installed, which also happens
        // when findVietmapPackage returned its last-resort name.
        android.content.Intent intent = pm.getLaunchIntentForPackage(pkg);
        if (intent == null) throw new RuntimeException("Chưa cài Vietmap Live (" + pkg + ")");
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    // === Coordinate extraction ===

    /**
     * Extract lat,lng coordinates from various Google Maps URL formats.
     * Returns "lat,lng" string or null if no coords found.
     *
     * Handled formats:
     *   @LAT,LNG
     *   !3dLAT!4dLNG
     *   ll=LAT,LNG / center=LAT,LNG / sll=LAT,LNG
     *   q=LAT,LNG / query=LAT,LNG / daddr=LAT,LNG
     */
    public static String extractCoordinates(String url) {
        // Patterns are tried in this order and the first hit wins; for
        // ".../@10.77,106.70,15z/data=!3d10.7769!4d106.7009" the result is "10.77,106.70", not the
        // !3d pair, and every pattern requires a decimal point, so "@10,106" gives null.
        if (url == null) return null;
        // @LAT,LNG,zoom
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("@(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)").matcher(url);
        if (m.find()) return m.group(1) + "," + m.group(2);
        // !3dLAT!4dLNG
        m = java.util.regex.Pattern.compile("!3d(-?\\d+\\.\\d+)!4d(-?\\d+\\.\\d+)").matcher(url);
        if (m.find()) return m.group(1) + "," + m.group(2);
        // ll=LAT,LNG / center=LAT,LNG
        m = java.util.regex.Pattern.compile("(?:ll|center|sll)=(-?\\d+\\.\\d+)(?:,|%2C)(-?\\d+\\.\\d+)").matcher(url);
        if (m.find()) return m.group(1) + "," + m.group(2);
        // q=LAT,LNG / query=LAT,LNG / daddr=LAT,LNG
        m = java.util.regex.Pattern.compile("(?:q|query|daddr)=(-?\\d+\\.\\d+)(?:,|%2C)(-?\\d+\\.\\d+)").matcher(url);
        if (m.find()) return m.group(1) + "," + m.group(2);
        return null;
    }

    public static void stopNavigation(android.content.Context ctx) {
        // Unlike navigate, this always posts, with no target or destination check.
        mainHandler.post(new DelayedAction(ctx, 3));
    }

    // === Share / Waypoint ===

    /**
     * Send shared URL text to Vietmap via ACTION_SEND.
     * Falls back to ACTION_VIEW with the URL or a geo: URI, and finally to just
     * launching Vietmap. Returns the method used.
     */
    public static String shareLocation(android.content.Context ctx, String url) {
        String pkg = findVietmapPackage(ctx);
        android.content.pm.PackageManager pm = ctx.getPackageManager();

        // Check Vietmap is installed
        android.content.Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
        // Installation is checked before any intent is built; this launch intent is also reused as
        // the last resort at the end.
        if (launchIntent == null) throw new RuntimeException("Chưa cài Vietmap Live (" + pkg + ")");

        // Extract a URL from text or use directly
        String text = url == null ? "" : url.trim();
        java.util.regex.Matcher urlMatcher = java.util.regex.Pattern
                .compile("https?://\\S+").matcher(text == null ? "" : text);
        String extractedUrl = urlMatcher.find() ? urlMatcher.group() : null;

        if (extractedUrl == null) {
            // Check if it looks like coordinates "lat, lng"
            java.util.regex.Matcher coordMatcher = java.util.regex.Pattern
                    .compile("^(-?\\d{1,2}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)$").matcher(text);
            if (coordMatcher.find()) {
                text = "https://maps.google.com/?q=" + coordMatcher.group(1) + "," + coordMatcher.group(2);
            } else {
                // Fallback: Treat as plain text query (place name)
                text = text + "\nhttps://www.google.com/maps/search/?api=1&query=" + android.net.Uri.encode(text);
            }
        }

        // Build the share intent
        android.content.Intent shareIntent = new android.content.Intent(
                android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        shareIntent.setPackage(pkg);

        // Check if Vietmap has any handler for this
        java.util.List<android.content.pm.ResolveInfo> shareActs =
                pm.queryIntentActivities(shareIntent, 0);

        if (shareActs != null && !shareActs.isEmpty()) {
            android.content.pm.ResolveInfo ri = shareActs.get(0);
            // Setting the class explicitly to the first resolved activity makes the intent go
            // straight there with no chooser shown.
            shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            shareIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(shareIntent);
lastMethod = "share:" + shareActs.get(0).activityInfo.name;
            return lastMethod;
        }

        // Fallback: try ACTION_VIEW with the URL in the shared text, then a geo: URI
        java.util.regex.Matcher sharedUrlMatcher = java.util.regex.Pattern
                .compile("https?://\\S+").matcher(text != null ? text : "");
        String sharedUrl = sharedUrlMatcher.find() ? sharedUrlMatcher.group() : null;
        java.util.List<String> geoUrls = new java.util.ArrayList<>(java.util.Arrays.asList(
            sharedUrl != null ? new String[]{sharedUrl}  : new String[0]
        ));
        // Also try extracting coordinates from the original input
        java.util.regex.Matcher coordM = java.util.regex.Pattern.compile("(-?\\d{1,2}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)").matcher(url == null ? "" : url);
        String geoUrl = coordM.find()
            ? "geo:" + coordM.group(1) + "," + coordM.group(2) + "?q=" + coordM.group(1) + "," + coordM.group(2)
            : "geo:0,0?q=" + android.net.Uri.encode(url == null ? "" : url.trim());
        geoUrls.add(geoUrl);

        // Candidates are tried in order (shared URL first, then the geo: URI), and only the first
        // one the package can handle is launched.
        for (String geoUrlStr : geoUrls) {
            android.content.Intent geoIntent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(geoUrlStr));
            geoIntent.setPackage(pkg);
            java.util.List<android.content.pm.ResolveInfo> geoActs =
                    pm.queryIntentActivities(geoIntent, 0);
            if (geoActs != null && !geoActs.isEmpty()) {
                geoIntent.setClassName(geoActs.get(0).activityInfo.packageName,
                        geoActs.get(0).activityInfo.name);
                geoIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(geoIntent);
                lastMethod = "view:" + geoActs.get(0).activityInfo.name;
                return lastMethod;
            }
        }

        // Last resort: just launch Vietmap
        launchIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(launchIntent);
        lastMethod = "open";
        return lastMethod;
    }
}
