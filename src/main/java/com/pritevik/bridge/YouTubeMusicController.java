package com.pritevik.bridge;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import nav.NavIntents;

/** Giữ kết quả tìm kiếm đầu tiên của từ khoá gần nhất. */
public final class YouTubeMusicController {
    public static volatile String lastQuery;
    /** {id, title, channel, ...} of the first search result, null when nothing was found. */
    public static volatile JSONObject lastItem;

    public static JSONObject extractAudioInfoAgnostic(String query) {
        try {
            JSONArray items = NavIntents.searchYouTube(query.trim());
            JSONObject first = items.length() > 0 ? items.optJSONObject(0) : null;
            lastQuery = query;
            lastItem = first;
            return first;
        } catch (Exception e) {
            Log.w("YouTubeMusic", "search failed: " + e);
            return null;
        }
    }
}
