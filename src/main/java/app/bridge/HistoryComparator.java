/*
 * Orders history keys by the decayed score of each key's entry in the shared JSON history, largest
 * first, by comparing b's score against a's; QuickPicks.sortedKeys sorts with it.
 */
package app.bridge;

import java.util.Comparator;

import org.json.JSONObject;

/** Sort search-history keys by decayed score, highest first. */
public final class HistoryComparator implements Comparator<String> {
    public final JSONObject hist;

    public HistoryComparator(JSONObject hist) { this.hist = hist; }

    @Override public int compare(String a, String b) {
        double sb = QuickPicks.decayedScore(hist.optJSONObject(b));
        double sa = QuickPicks.decayedScore(hist.optJSONObject(a));
        return Double.compare(sb, sa);
    }
}
