/*
 * Builds a short list of search suggestions from the user's own history, fixed categories and
 * rotating hot queries, each expanded through a live autocomplete lookup. recordSearch keeps a
 * JSON map in SharedPreferences from query to a score and timestamp, then drops the in-memory
 * cache so the next getQuickPicks recomputes. getQuickPicks ranks that map with decayedScore, asks
 * pickSuggestion (which calls fetchSuggestions) for items, and persists the lowercase items it
 * chose so later runs prefer unseen ones. Both entry points synchronize on the class, which guards
 * the cache fields; fetching blocks on the network, so calls belong off the Android main thread.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick search suggestions: tastes learned from search history ({@value HALF_LIFE_DAYS}-day
 * half-life), genre deep-dives drawn from Google's autocomplete, and "hot now" items,
 * cached for {@value CACHE_MS}ms.
 */
public abstract class QuickPicks {
    private static final String PREFS = "quickpicks";
    private static final String KEY_HIST = "hist";
    private static final String KEY_SHOWN = "shown";
    private static final int HIST_MAX = 60;
    /**
     * The shown list is capped at this many entries, newest first, and older entries fall off the
     * end.
     */
    private static final int SHOWN_MAX = 40;
    /**
     * With a 14-day half-life, a term searched once (s = 1) stays at or above this threshold for
     * 14 days and then stops driving taste picks.
     */
    private static final double MIN_TASTE_SCORE = 0.5;
    private static final double HALF_LIFE_DAYS = 14.0;
    /**
     * Three hours, which is 10,800,000 ms.
     */
    private static final long CACHE_MS = 3 * 60 * 60 * 1000L;
    public static final Random RNG = new Random();
    /**
     * Applied to lowercased suggestions; the \b-bounded words must stand alone, while the others
     * match anywhere inside a suggestion.
     */
    public static final Pattern EXCLUDE = Pattern.compile(
            "karaoke|\\bbeat\\b|\\btone\\b|hợp âm|học bài|ngủ|\\bai\\b|reaction"
            + "|hướng dẫn|tập|piano cover|\\btv\\b|channel|official");
    /**
     * Finds a standalone four-digit year from 2000 to 2099; pickSuggestion checks only the first
     * one in a suggestion.
     */
    public static final Pattern YEAR = Pattern.compile("\\b(20\\d\\d)\\b");

    /**
     * Only valid together with mCachedAt; set on each successful build and cleared by
     * recordSearch.
     */
    public static JSONObject mCache;
    public static long mCachedAt;

    /** {emoji, kind, candidate queries..., fallback query} per category. */
    public static final String[][] CATEGORIES = {
        {"🌙", "chill", "nhạc chill", "lofi chill", "nhạc chill lái xe", "Nhạc chill lái xe đêm"},
        {"🔥", "remix", "nhạc remix", "nhạc trẻ remix", "vinahouse", "Nhạc trẻ remix căng đét"},
        {"☕", "acoustic", "acoustic", "nhạc acoustic", "cover acoustic", "Acoustic nhẹ nhàng quán cà phê"},
        {"📻", "bolero", "bolero", "nhạc bolero", "bolero trữ tình", "Tuyển chọn Bolero trữ tình"},
    };

    public static final String[] HOT_QUERIES = {
        "nhạc trẻ hot", "nhạc hot tiktok", "ballad việt", "nhạc trẻ mới"};

    /**
     * Returns {@code {status:"ok", items:[{emoji,kind,q,label}...]}} with an even number of items.
     * Serves the cached result for three hours unless forced. On failure serves the last
     * good result, else a plain fallback.
     */
    public static synchronized JSONObject getQuickPicks(Context ctx, boolean force) {
        long now = System.currentTimeMillis();
        // A forced call skips the cache, but a failed forced rebuild can still return the old
        // cache from the catch below.
        if (!force && mCache != null && now - mCachedAt < CACHE_MS) return mCache;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Entries are stored lowercased and newest first; items in this list are moved behind
            // unseen ones rather than excluded.
            JSONArray shownArr = new JSONArray(prefs.getString(KEY_SHOWN, "[]"));
            ArrayList<String> shown = new ArrayList<>();
            for (int i = 0; i < shownArr.length(); i++) shown.add(shownArr.optString(i));

            JSONArray out = new JSONArray();
            // Collects the lowercase form of every item added this run, so later sources skip
            // duplicates and the list can be persisted into shown.
            ArrayList<String> todays = new ArrayList<>();

            // taste-led picks: from up to four of the user's strongest current tastes
            JSONObject hist = new JSONObject(prefs.getString(KEY_HIST, "{}"));
            ArrayList<String> ranked = sortedKeys(hist);
            int taste = 0;
            for (String term : ranked) {
                if (taste >= 4) break;
                // The keys are sorted by descending score, so the first term below the threshold
                // means every later one is too and the loop can stop.
                if (decayedScore(hist.getJSONObject(term)) < MIN_TASTE_SCORE) break;
                // requireFresh makes a taste term fall back to itself when no suggestion
                // qualifies, so a strong taste still yields an item.
                String item = pickSuggestion(term, shown, todays, true);
                if (item != null) {
                    // Only successful picks count towards the limit of four, so a term that
                    // returns null lets the next ranked term try.
                    addSuggestion(out, todays, "🎤", "taste", capitalizeMatch(item, term));
                    taste++;
                }
            }

            // category deep-dives with fresh suggestions
            for (String[] cat : CATEGORIES) {
                // For a six-element row, nextInt(3) gives 0–2, so pick is 2, 3 or 4: always a
                // candidate query, never the emoji, kind or fallback.
                int pick = 2 + RNG.nextInt(cat.length - 3);
                String item = pickSuggestion(cat[pick], shown, todays, false);
                // Each category adds exactly one item, using its fallback query when no suggestion
                // qualifies.
                addSuggestion(out, todays, cat[0], cat[1],
                        item != null ? item : cat[cat.length - 1]);
            }

            // hot-now: only top up to six, kept even-numbered
            ArrayList<String> hots = new ArrayList<>();
            Collections.addAll(hots, HOT_QUERIES);
            Collections.shuffle(hots, RNG);
            for (String q : hots) {
                // Stops once there are at least six items and the count is even; e.g. 1 taste + 4
                // categories = 5, so hots are added until 6, while 4 + 4 = 8 adds none.
                if (out.length() >= 6 && out.length() % 2 == 0) break;
                String item = pickSuggestion(q, shown, todays, false);
                if (item != null) addSuggestion(out, todays, "⚡", "hot", item);
            }
            // If the hot queries run out with an odd count, the last item is dropped to restore an
            // even count.
            if (out.length() % 2 == 1) out.remove(out.length() - 1);

            // Prepending one by one puts this run's picks at the front, in reverse of the order
            // they were added.
            for (String s : todays) shown.add(0, s);
            JSONArray trimmed = new JSONArray();
            for (int i = 0; i < shown.size() && i < SHOWN_MAX; i++) trimmed.put(shown.get(i));
            // apply writes asynchronously; the in-memory result does not wait for it.
            prefs.edit().putString(KEY_SHOWN, trimmed.toString()).apply();

            JSONObject result = new JSONObject();
            result.put("status", "ok");
            result.put("updated", now);
            result.put("items", out);
            mCache = result;
            mCachedAt = now;
            return result;
        } catch (Exception e) {
            Log.w("QuickPicks", "get", e);
            // The stale cache is served regardless of age, and mCachedAt is left unchanged, so the
            // next unforced call tries again.
            return mCache != null ? mCache : fallbackPicks();
        }
    }

    /** Record one search; trims the history to {@value HIST_MAX} entries. */
    public static synchronized void recordSearch(Context ctx, String query) {
        // Queries outside 2–60 characters are ignored; the query is the map key as given, so keys
        // differ by case.
        if (query.length() < 2 || query.length() > 60) return;
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject hist = new JSONObject(prefs.getString(KEY_HIST, "{}"));
            JSONObject current = hist.optJSONObject(query);
            // The old score is decayed before adding 1, e.g. s = 3 searched 14 days ago becomes
            // 1.5 + 1 = 2.5 stamped now, so the stored score is always "as of t".
            double score = current != null ? decayedScore(current) : 0;
            JSONObject bumped = new JSONObject();
            bumped.put("s", score + 1);
            bumped.put("t", System.currentTimeMillis());
            hist.put(query, bumped);
            // Past the cap, keys are ranked by decayed score and everything from index 60 on is
            // removed, so the weakest entries go, which can include the query just added.
            if (hist.length() > HIST_MAX) {
                ArrayList<String> keys = sortedKeys(hist);
                for (int i = HIST_MAX; i < keys.size(); i++) hist.remove(keys.get(i));
            }
            prefs.edit().putString(KEY_HIST, hist.toString()).apply();
            // Cleared so the next getQuickPicks rebuilds instead of serving tastes from before
            // this search.
            mCache = null; // tastes changed; recompute on next fetch
        } catch (Exception e) { Log.w("QuickPicks", "bump", e); }
    }

    public static double decayedScore(JSONObject entry) {
        // A missing t reads as 0, giving an age of decades and a score near zero; a missing s
        // gives 0; a future t is clamped to zero days.
        double days = (System.currentTimeMillis() - entry.optLong("t")) / 86400000.0;
        // Halves every 14 days: s = 4 scores 2 after 14 days and 1 after 28.
        return entry.optDouble("s", 0)
                * Math.pow(0.5, Math.max(0, days) / HALF_LIFE_DAYS);
    }

    /**
     * Sorts keys by descending decayed score; used both to rank tastes and to choose which entries
     * to trim.
     */
    public static ArrayList<String> sortedKeys(JSONObject hist) {
        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> it = hist.keys();
        while (it.hasNext()) keys.add(it.next());
        Collections.sort(keys, new HistoryComparator(hist));
        return keys;
    }

    /**
     * An exception here, e.g. substring on an empty q, is swallowed, and the item is added to
     * neither out nor todays.
     */
    public static void addSuggestion(JSONArray out, ArrayList<String> todays,
            String emoji, String kind, String q) {
        try {
            JSONObject o = new JSONObject();
            o.put("emoji", emoji);
            o.put("kind", kind);
            o.put("q", q);
            // Only the first character is uppercased, using Vietnamese locale rules, for display;
            // q itself is stored unchanged.
            String label = q.substring(0, 1).toUpperCase(new Locale("vi")) + q.substring(1);
            o.put("label", label);
            out.put(o);
            // Stored in ROOT-locale lowercase to match how pickSuggestion and the shown list
            // compare entries.
            todays.add(q.toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {}
    }

    /** Capitalize each word of the query where it first occurs in the text. */
    public static String capitalizeMatch(String text, String query) {
        // The query is located in the lowercased text, so matching ignores the text's case;
        // queries of more than four space-separated words are returned untouched.
        int idx = text.toLowerCase(new Locale("vi")).indexOf(query);
        if (idx < 0 || query.split(" ").length > 4) return text;
        StringBuilder caps = new StringBuilder();
        for (String w : query.split(" ")) {
            if (w.isEmpty()) continue;
            if (caps.length() > 0) caps.append(' ');
            caps.append(w.substring(0, 1).toUpperCase(new Locale("vi"))).append(w.substring(1));
        }
        // The matched span is replaced by the capitalized words, e.g. text "nhạc son tung mới"
        // with query "son tung" gives idx 5 and "nhạc Son Tung mới".
        return text.substring(0, idx) + caps + text.substring(idx + query.length());
    }

    /** Fetches YouTube autocomplete suggestions for a term from Google's suggest service. */
    public static ArrayList<String> fetchSuggestions(String term) throws IOException, JSONException {
        URL url = new URL("https://suggestqueries.google.com/complete/search"
                + "?client=firefox&ds=yt&hl=vi&gl=vn&q="
                + URLEncoder.encode(term, "UTF-8"));
        // Both timeouts are 5 s, so one lookup can block its caller for roughly ten seconds before
        // failing.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android 10) DuduCast");
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
            // The response is a JSON array whose element 1 holds the suggestion strings; any other
            // shape throws JSONException to the caller.
            JSONArray arr = new JSONArray(bos.toString(StandardCharsets.UTF_8.name()));
            JSONArray list = arr.getJSONArray(1);
            ArrayList<String> out = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) out.add(list.optString(i));
            return out;
        } finally {
            // The connection is released in finally whether reading succeeds or throws.
            conn.disconnect();
        }
    }

    /**
     * Uses no network and no preferences: one item per category with its fallback query, four
     * items in all, so the count stays even.
     */
    public static JSONObject fallbackPicks() {
        try {
            JSONArray out = new JSONArray();
            ArrayList<String> none = new ArrayList<>();
            // The throwaway list means these items are never recorded as shown.
            for (String[] cat : CATEGORIES) addSuggestion(out, none, cat[0], cat[1], cat[cat.length - 1]);
            JSONObject result = new JSONObject();
            result.put("status", "ok");
            result.put("updated", System.currentTimeMillis());
            result.put("items", out);
            return result;
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Pick an autocomplete suggestion for one term, skipping the term itself, excluded
     * entries, today's picks and past years; suggestions not shown recently come first.
     * When nothing qualifies, returns the term itself if {@code requireFresh} is set and
     * it was not picked today, else null.
     */
    public static String pickSuggestion(String term, ArrayList<String> shown,
            ArrayList<String> todaysPicks, boolean requireFresh) {
        ArrayList<String> suggestions;
        try {
            // A network or parse failure is handled below, not propagated, so one bad term does
            // not abort getQuickPicks.
            suggestions = fetchSuggestions(term);
        } catch (Exception e) {
            Log.w("QuickPicks", "suggest " + term + ": " + e.getMessage());
            // On failure, a taste term returns itself unless an identical entry was already picked
            // today; other sources get null.
            return (requireFresh && !todaysPicks.contains(term)) ? term : null;
        }
        ArrayList<String> fresh = new ArrayList<>(), recent = new ArrayList<>();
        // Only the first eight suggestions are considered.
        for (int i = 0; i < suggestions.size() && i < 8; i++) {
            String raw = suggestions.get(i).trim();
            String lower = raw.toLowerCase(Locale.ROOT);
            // The term itself is skipped in any case, since repeating it offers nothing new.
            if (lower.equals(term.toLowerCase(Locale.ROOT))) continue;
            if (EXCLUDE.matcher(lower).find()) continue;
            if (todaysPicks.contains(lower)) continue;
            Matcher year = YEAR.matcher(lower);
            // A suggestion naming an earlier year than the current one is dropped; the current or
            // a later year passes.
            if (year.find() && Integer.parseInt(year.group(1))
                    < Calendar.getInstance().get(Calendar.YEAR)) continue;
            boolean recentlyShown = shown.contains(lower);
            (recentlyShown ? recent : fresh).add(raw);
        }
        // A random choice among at most the first four fresh suggestions keeps picks near the top
        // of the autocomplete order.
        if (!fresh.isEmpty()) return fresh.get(RNG.nextInt(Math.min(fresh.size(), 4)));
        if (!recent.isEmpty()) return recent.get(RNG.nextInt(recent.size()));
        // Mirrors the failure path: only a requireFresh term not already in today's picks comes
        // back as itself.
        return (!requireFresh || todaysPicks.contains(term)) ? null : term;
    }
}
