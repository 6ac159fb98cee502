package com.pritevik.bridge.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;

import app.bridge.UpdateDownloader;
import com.pritevik.bridge.lic.License;

/**
 * Gửi các phiếu "pending" lên /api/arrowbook: {"car", "votes": {khoá: {guess, text?, png?}}};
 * máy chủ trả {"book": {khoá: mã}} và sổ đó thay sổ cũ.
 */
public final class SyncTask implements Runnable {
    @Override
    public final void run() {
        Context c = ArrowBookSync.context;
        SharedPreferences ab = c.getSharedPreferences("arrowbook", Context.MODE_PRIVATE);
        JSONObject sent;
        synchronized (ArrowBookSync.class) {
            sent = ArrowBookSync.loadJson(ab, "pending");
        }
        HttpURLConnection conn = null;
        try {
            JSONObject req = new JSONObject();
            req.put("car", License.get(c).carHex());
            req.put("votes", sent);
            conn = (HttpURLConnection) new URL(UpdateDownloader.getApiUrl(c)
                    .replace("/api/update", "/api/arrowbook")).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) bo.write(b, 0, n);
            }
            JSONObject book = new JSONObject(bo.toString("UTF-8")).optJSONObject("book");
            synchronized (ArrowBookSync.class) {
                JSONObject pending = ArrowBookSync.loadJson(ab, "pending");
                Set<String> known = ArrowBookSync.loadSet(ab, "known");
                Set<String> voted = ArrowBookSync.loadSet(ab, "voted");
                for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONObject vote = sent.getJSONObject(key);
                    known.add(key);
                    if (vote.has("text")) voted.add(key);
                    // An entry NavListener changed meanwhile stays for the next sync.
                    if (String.valueOf(pending.opt(key)).equals(vote.toString())) pending.remove(key);
                }
                SharedPreferences.Editor ed = ab.edit().putString("pending", pending.toString())
                        .putStringSet("known", known).putStringSet("voted", voted);
                if (book != null) ed.putString("book", book.toString());
                ed.apply();
            }
        } catch (Exception e) {
            Log.w("ArrowBook", "sync failed: " + e);
        } finally {
            if (conn != null) conn.disconnect();
            ArrowBookSync.scheduled = false;
        }
    }
}
