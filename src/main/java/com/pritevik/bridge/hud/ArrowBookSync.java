package com.pritevik.bridge.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sổ mũi tên chung các xe, prefs "arrowbook": learned (mã đọc từ chữ của xe này), pending (phiếu
 * chờ gửi), known / voted (khoá đã gửi ảnh / đã gửi mã từ chữ), book (sổ chung máy chủ trả về).
 */
public final class ArrowBookSync {
    /** Thread of the SyncTask runs, null until sync() started it. */
    public static Handler handler;
    /** True while a SyncTask is queued. */
    public static volatile boolean scheduled;
    static Context context;

    public static synchronized void sync(Context c) {
        if (handler != null) return;
        context = c.getApplicationContext();
        HandlerThread t = new HandlerThread("arrowbook");
        t.start();
        handler = new Handler(t.getLooper());
        handler.post(new SyncTask());
    }

    public static JSONObject loadJson(SharedPreferences p, String key) {
        try {
            return new JSONObject(p.getString(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static Set<String> loadSet(SharedPreferences p, String key) {
        return new HashSet<>(p.getStringSet(key, Collections.<String>emptySet()));
    }

    public static boolean contains(Set<String> set, String key) {
        return set.contains(key);
    }

    /** Mã mũi tên cho khoá: sổ chung trước, rồi mã xe này tự học; 0 = chưa có. */
    public static int sharedCode(Context c, String key) {
        if (key == null) return 0;
        SharedPreferences p = c.getSharedPreferences("arrowbook", Context.MODE_PRIVATE);
        int code = loadJson(p, "book").optInt(key, 0);
        return code != 0 ? code : loadJson(p, "learned").optInt(key, 0);
    }
}
