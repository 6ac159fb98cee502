/*
 * Tests how QuickPicks turns stored search history in the quickpicks preferences into suggestion
 * items, through the service endpoint and by direct calls. History is a JSON object under hist
 * mapping a lowercase query to an entry with score s and time t in milliseconds; hist writes it
 * and e builds entries. col reads one field from every returned item. The tests cover ranking and
 * capping of taste picks, caching and its reset on a new search, score decay, the history size
 * limit, and the exclusion and capitalization helpers.
 */
package app.bridge;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import com.pritevik.bridge.TestSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QuickPicksTest {
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("quickpicks", Context.MODE_PRIVATE);

    /**
     * Builds an entry with score s stamped daysAgo days before now; a negative daysAgo gives a
     * future time.
     */
    static JSONObject e(double s, double daysAgo) throws Exception {
        return new JSONObject().put("s", s).put("t", System.currentTimeMillis() - (long) (daysAgo * 86400000L));
    }

    /**
     * Replaces the whole history with alternating key/value pairs and commits synchronously so
     * QuickPicks reads it at once.
     */
    void hist(Object... kv) throws Exception {
        JSONObject h = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) h.put((String) kv[i], kv[i + 1]);
        prefs.edit().putString("hist", h.toString()).commit();
    }

    static List<String> col(JSONObject r, String k) {
        JSONArray a = r.optJSONArray("items");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.optJSONObject(i).optString(k));
        return out;
    }

    /**
     * A music search lands in history, and a refreshed list puts it first as a taste item,
     * capitalized per word, ahead of three fixed categories. The shown preference holds the
     * lowercase query, and a later request without refresh returns the same updated stamp.
     */
    @Test public void endpointServesEvenPicksFromHistoryAndCategories() throws Exception {
        TestSupport.reset();
        ServiceController<?> sc = TestSupport.startService();
        try {
            TestSupport.get("/api/youtube?type=music&q=s%C6%A1n+t%C3%B9ng");
            JSONObject r = new JSONObject(TestSupport.get("/api/quickpicks?refresh=1"));
            assertEquals(Arrays.asList("taste", "chill", "remix", "acoustic"), col(r, "kind"));
            assertEquals(Arrays.asList("Sơn Tùng", "Nhạc chill lái xe đêm", "Nhạc trẻ remix căng đét",
                    "Acoustic nhẹ nhàng quán cà phê"), col(r, "q"));
            assertEquals("🎤", r.getJSONArray("items").getJSONObject(0).getString("emoji"));
            assertTrue(prefs.getString("shown", "").contains("\"sơn tùng\""));
            assertEquals(r.getLong("updated"), new JSONObject(TestSupport.get("/api/quickpicks")).getLong("updated"));
        } finally { sc.destroy(); }
    }

    /**
     * Only tastes whose decayed score is above one half are listed, highest first and at most
     * four, before the categories. With scores halving every 14 days, 8 at 70 days decays to 0.25
     * and is dropped, while 0.6 from today stays after 5.
     */
    @Test public void tastesRankedAboveHalfAtMostFour() throws Exception {
        hist("bích phương", e(8, 70), "mỹ tâm", e(0.6, 0), "đen vâu", e(5, 0));
        assertEquals(Arrays.asList("Đen Vâu", "Mỹ Tâm", "Nhạc chill lái xe đêm"),
                col(QuickPicks.getQuickPicks(app, true), "q").subList(0, 3));
        // Of five tastes only the top four by score are kept (e at 1 is dropped), the fifth slot
        // is the chill category, and eight items are returned in all.
        hist("e", e(1, 0), "a", e(5, 0), "b", e(4, 0), "c", e(3, 0), "d", e(2, 0));
        JSONObject r = QuickPicks.getQuickPicks(app, true);
        assertEquals(Arrays.asList("A", "B", "C", "D", "chill"),
                Arrays.asList(col(r, "q").get(0), col(r, "q").get(1), col(r, "q").get(2), col(r, "q").get(3), col(r, "kind").get(4)));
        assertEquals(8, col(r, "q").size());
        // Without refresh the cached object itself is returned, and recording a search clears
        // mCache.
        assertSame(r, QuickPicks.getQuickPicks(app, false));
        QuickPicks.recordSearch(app, "ff");
        assertNull(QuickPicks.mCache);
    }

    /**
     * Scores halve every 14 days, so 4 after 28 days is 1, while a future timestamp is not boosted
     * and stays 4.
     */
    @Test public void decayAndRecording() throws Exception {
        assertEquals(1.0, QuickPicks.decayedScore(e(4, 28)), 1e-6);
        assertEquals(4.0, QuickPicks.decayedScore(e(4, -10)), 1e-9);
        // The history starts with 60 entries: one 100 days old, 58 fresh ones and again, which is
        // 14 days old.
        JSONObject h = new JSONObject().put("old", e(10, 100));
        for (int i = 0; i < 58; i++) h.put("k" + i, e(2, 0));
        h.put("again", e(2, 14));
        prefs.edit().putString("hist", h.toString()).commit();
        QuickPicks.recordSearch(app, "x");
        QuickPicks.recordSearch(app, "x".repeat(61));
        QuickPicks.recordSearch(app, "again");
        QuickPicks.recordSearch(app, "new");
        h = new JSONObject(prefs.getString("hist", ""));
        // After recording, the history holds 60 entries without the old entry or x. A new query
        // starts at 1, and again, decayed from 2 to 1, is raised back to 2.
        assertEquals(60, h.length());
        assertFalse(h.has("old") || h.has("x"));
        assertEquals(1.0, h.getJSONObject("new").getDouble("s"), 1e-9);
        assertEquals(2.0, QuickPicks.decayedScore(h.getJSONObject("again")), 1e-3);
    }

    /**
     * EXCLUDE must match the listed words only as whole words, so beats, hai and tvxq pass.
     * capitalizeMatch capitalizes the matched phrase inside the suggestion and leaves the text
     * unchanged for the five-word phrase.
     */
    @Test public void excludedSuggestionsAndCapitals() {
        for (String s : new String[] {"karaoke bolero", "nhạc beat", "sơn tùng reaction", "ai cover", "hợp âm guitar", "mv official"})
            assertTrue(s, QuickPicks.EXCLUDE.matcher(s).find());
        for (String s : new String[] {"beats remix", "hai mươi", "tvxq", "nhạc trẻ"})
            assertFalse(s, QuickPicks.EXCLUDE.matcher(s).find());
        assertEquals("top Lofi Chill mix", QuickPicks.capitalizeMatch("top lofi chill mix", "lofi chill"));
        assertEquals("a b c d e f", QuickPicks.capitalizeMatch("a b c d e f", "a b c d e"));
    }
}
