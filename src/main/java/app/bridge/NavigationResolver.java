/*
 * Turns free-form navigation input into a "lat,lng" string or a search text, then posts it to
 * NavDispatcher's main handler in a WorkerTask, together with the original input and the forwarded
 * fields. Plain coordinates pass through with their whitespace removed. For an http(s) link, up to
 * three requests follow redirects by hand, and coordinates are looked for in the final URL, then
 * in the first chunk of the response body, then in its q, query or daddr parameters or a /place/
 * path segment. Any text that is still not coordinates goes to the platform Geocoder. Failures at
 * each stage are logged or swallowed, and the run goes on with the best value so far.
 */
package app.bridge;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;

import nav.NavCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Resolves navigation input (place name, address, or maps URL) into coordinates or search text
 * for Google Maps intents. Following URL redirects and Geocoder lookups happen here, so it runs
 * off the main thread; the result is posted to the main thread as a {@link WorkerTask}.
 */
public final class NavigationResolver implements Runnable {

    public final Context context;
    public final String input;
    /**
     * target, autoResume and callback are not read here; they are only forwarded to the WorkerTask
     * posted at the end of run().
     */
    public final String target;
    public final boolean autoResume;
    public final NavCallback callback;

    public NavigationResolver(Context context, String input, String target, boolean autoResume, NavCallback callback) {
        this.context = context;
        this.input = input;
        this.target = target;
        this.autoResume = autoResume;
        this.callback = callback;
    }

    @Override 
    public void run() {
        String resolvedQuery = input;
        // Null or blank input skips every lookup, and an empty string is posted as the resolved
        // destination.
        if (input == null || input.trim().isEmpty()) {
            resolvedQuery = "";
        } else {
            resolvedQuery = input.trim();
            // 1. If it is already coordinates, return it.
            if (resolvedQuery.matches("^-?\\d+\\.\\d+\\s*,\\s*-?\\d+\\.\\d+$")) {
                // The pattern needs a decimal point in both numbers. "10.77 , 106.70" matches and
                // becomes "10.77,106.70", while "10,106" does not match and goes on to the
                // Geocoder step.
                resolvedQuery = resolvedQuery.replaceAll("\\s+", "");
            } else {
                // 2. Resolve shortlinks
                if (resolvedQuery.startsWith("http://") || resolvedQuery.startsWith("https://")) {
                    String currentUrl = resolvedQuery;
                    boolean resolved = false;
                    // At most three requests are made, and automatic redirects are turned off so
                    // each hop's Location can be read. When all three hops redirect, the loop ends
                    // with currentUrl set to the last Location, which is never fetched but is
                    // still examined below.
                    for (int redirectCount = 0; redirectCount < 3; redirectCount++) {
                        try {
                            URL urlObj = new URL(currentUrl);
                            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                            conn.setInstanceFollowRedirects(false);
                            // Three-second connect and read timeouts make a stalled host end the
                            // loop through the catch instead of holding the worker.
                            conn.setConnectTimeout(3000);
                            conn.setReadTimeout(3000);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
                            conn.connect();

                            int status = conn.getResponseCode();
                            // A 3xx without a non-empty Location header is handled like a final
                            // response and falls through to coordinate extraction.
                            if (status >= 300 && status < 400) {
                                String loc = conn.getHeaderField("Location");
                                if (loc != null && !loc.isEmpty()) {
                                    if (loc.startsWith("/")) {
                                        currentUrl = urlObj.getProtocol() + "://" + urlObj.getHost() + loc;
                                    } else {
                                        currentUrl = loc;
                                    }
                                    continue;
                                }
                            }
                            
                            // Try to extract coordinates directly
                            String coords = NavDispatcher.extractCoordinates(currentUrl);
                            if (coords != null) {
                                resolvedQuery = coords;
                                resolved = true;
                                break;
                            }
                            
                            // If not, read the start of the body and look for coordinates there
                            try (InputStream is = conn.getInputStream()) {
                                // Only the bytes from a single read, up to 16384, are decoded as
                                // UTF-8 and searched, so coordinates later in the body are not
                                // seen.
                                byte[] buffer = new byte[16384];
                                int read = is.read(buffer);
                                if (read > 0) {
                                    String body = new String(buffer, 0, read, StandardCharsets.UTF_8);
                                    coords = NavDispatcher.extractCoordinates(body);
                                    if (coords != null) {
                                        resolvedQuery = coords;
                                        resolved = true;
                                        break;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            // A non-redirect response ends the loop whether or not coordinates
                            // were found.
                            break; // Failed to find coordinates, stop
                        } catch (Exception redirectEx) {
                            Log.w("NavDispatcher", "Error following redirects: " + resolvedQuery, redirectEx);
                            break;
                        }
                    }
                    
                    // Try finding coordinates in final URL just to be safe
                    if (!resolved) {
                        // Runs when the loop ended without coordinates, whether after a final
                        // response, an exception or a third redirect; currentUrl is the last URL
                        // reached.
                        String coords = NavDispatcher.extractCoordinates(currentUrl);
                        if (coords != null) {
                            resolvedQuery = coords;
                            resolved = true;
                        } else {
                            // Try to extract query parameter from Google Maps search links
                            try {
                                Uri uri = Uri.parse(currentUrl);
                                String placeName = uri.getQueryParameter("q");
                                // The parameters are tried in the order q, query, daddr, and the
                                // first non-empty one is used. A value that holds coordinates is
                                // used as coordinates, otherwise as trimmed search text.
                                if (placeName == null || placeName.isEmpty()) {
                                    placeName = uri.getQueryParameter("query");
                                }
                                if (placeName == null || placeName.isEmpty()) {
                                    placeName = uri.getQueryParameter("daddr");
                                }
                                if (placeName != null && !placeName.isEmpty()) {
                                    // getQueryParameter has already decoded it, e.g. "S%C3%A2n+bay" -> "Sân bay"
                                    String nestedCoords = NavDispatcher.extractCoordinates(placeName);
                                    if (nestedCoords != null) {
                                        resolvedQuery = nestedCoords;
                                        resolved = true;
                                    } else {
                                        resolvedQuery = placeName.trim();
                                        resolved = true;
                                    }
                                } else {
                                    // Try extracting /place/ format path
                                    String path = uri.getEncodedPath();
                                    if (path != null && path.contains("/place/")) {
                                        // 7 is the length of "/place/". For example, the path
                                        // "/maps/place/Cafe+A/@10.7,106.7" gives the segment
                                        // "Cafe+A", and URLDecoder turns it into "Cafe A" because
                                        // it decodes '+' as a space.
                                        int startIdx = path.indexOf("/place/") + 7;
                                        int endIdx = path.indexOf("/", startIdx);
                                        if (endIdx == -1) endIdx = path.length();
                                        String encodedPlace = path.substring(startIdx, endIdx);
                                        String decodedPlace = URLDecoder.decode(encodedPlace, "UTF-8");
                                        if (!decodedPlace.isEmpty()) {
                                            resolvedQuery = decodedPlace.trim();
                                            resolved = true;
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    
                    // When extraction fails or leaves an empty text, the trimmed original URL is
                    // restored, so the Geocoder step receives the link itself.
                    if (!resolved || resolvedQuery.isEmpty()) {
                        // Fallback to original URL if everything fails
                        resolvedQuery = input.trim();
                    }
                }

                // 3. Try resolving with Geocoder if it matches an address or place name
                if (resolvedQuery.matches("^-?\\d+\\.\\d+\\s*,\\s*-?\\d+\\.\\d+$")) {
                    // Checked again because the link steps can leave a coordinate pair, which then
                    // skips the Geocoder.
                    resolvedQuery = resolvedQuery.replaceAll("\\s+", "");
                } else {
                    boolean geocoded = false;
                    // Geocoder.isPresent is false on devices without a geocoding backend; the text
                    // is then kept as it is.
                    if (Geocoder.isPresent()) {
                        try {
                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                            // A blocking lookup that asks for one result. The first address's
                            // latitude and longitude are joined as doubles, e.g. 10.7769 and
                            // 106.7009 give "10.7769,106.7009".
                            List<Address> results = geocoder.getFromLocationName(resolvedQuery, 1);
                            if (results != null && !results.isEmpty()) {
                                Address addr = results.get(0);
                                String coords = addr.getLatitude() + "," + addr.getLongitude();
                                Log.i("NavDispatcher", "Geocoder converted '" + resolvedQuery + "' to coordinates: " + coords);
                                resolvedQuery = coords;
                                geocoded = true;
                            }
                        } catch (Exception geoEx) {
                            Log.w("NavDispatcher", "Geocoder lookup failed for: " + resolvedQuery, geoEx);
                        }
                    }
                    // Only a link that fell back to the original URL reaches this step. Only q is
                    // tried here; without it, the URL itself is posted as the destination.
                    if (!geocoded && (resolvedQuery.startsWith("http://") || resolvedQuery.startsWith("https://"))) {
                        // If Geocoder gave nothing, try extracting a search query from URL anyway
                        try {
                            Uri uri = Uri.parse(resolvedQuery);
                            String placeName = uri.getQueryParameter("q");
                            if (placeName != null && !placeName.isEmpty()) {
                                resolvedQuery = placeName;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        // The original input is logged here and is also passed to the WorkerTask next to the
        // resolved value.
        Log.i("NavDispatcher", "Input: '" + input + "' -> Resolved destination: '" + resolvedQuery + "'");

        // Post back to main thread
        NavDispatcher.mainHandler.post(new WorkerTask(target, context, resolvedQuery, input, autoResume, callback));
    }
}
