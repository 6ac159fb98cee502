package com.pritevik.bridge.hud;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Locale;

/**
 * Dịch vụ Trợ năng: giữ màn Mazda (MazdaGuard, 400 ms) và mỗi giây đọc biển giới hạn tốc độ từ
 * cửa sổ app WYN vào HudState.
 */
public class WynReader extends AccessibilityService {
    static final String WYN = "com.wynauto.wyn";
    private static volatile String dump = "(chua quet)";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MazdaGuard shield;

    public static Handler getHandler(WynReader reader) { return reader.handler; }
    public static MazdaGuard getShield(WynReader reader) { return reader.shield; }
    public static String lastDump() { return dump; }
    public static void setLastDump(String s) { dump = s; }

    @Override
    protected void onServiceConnected() {
        shield = new MazdaGuard(this);
        handler.removeCallbacksAndMessages(null);
        handler.post(new PollTask(this, 0));
        handler.post(new PollTask(this, 1));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override
    public void onInterrupt() { }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (shield != null) shield.setGuard(false);
        super.onDestroy();
    }

    /** Đọc cửa sổ WYN; nút có id/mô tả chứa "limit" hoặc "giới hạn" cho số giới hạn. Ghi cây nút vào lastDump. */
    public static void scanNow(WynReader reader) {
        AccessibilityNodeInfo root = null;
        for (AccessibilityWindowInfo win : reader.getWindows()) {
            AccessibilityNodeInfo windowRoot = win.getRoot();
            if (windowRoot != null && windowRoot.getPackageName() != null
                    && WYN.contentEquals(windowRoot.getPackageName())) {
                root = windowRoot;
                break;
            }
        }
        if (root == null) {
            setLastDump("khong thay cua so WYN");
            return;
        }
        StringBuilder sb = new StringBuilder();
        int limit = find(root, sb, "");
        if (limit > 0) {
            HudState state = HudState.getInstance(reader);
            synchronized (state) {
                state.speedLimit = limit;
                state.speedLimitMs = System.currentTimeMillis();
            }
        }
        setLastDump("limit=" + limit + "\n" + sb);
    }

    // Depth first; every node with an id, text or description goes into sb. Returns the first limit found.
    private static int find(AccessibilityNodeInfo node, StringBuilder sb, String indent) {
        String id = node.getViewIdResourceName();
        CharSequence text = node.getText(), desc = node.getContentDescription();
        int limit = 0;
        if (id != null || text != null || desc != null) {
            sb.append(indent).append(id).append(" | ").append(text).append(" | ").append(desc).append('\n');
            String tag = (id + " " + desc).toLowerCase(Locale.ROOT);
            if (tag.contains("limit") || tag.contains("giới hạn") || tag.contains("gioi han")) {
                String digits = String.valueOf(text != null ? text : desc).replaceAll("\\D", "");
                int v = digits.isEmpty() || digits.length() > 3 ? 0 : Integer.parseInt(digits);
                if (v >= 5 && v <= 150) limit = v;
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) continue;
            int v = find(child, sb, indent + "  ");
            if (limit == 0) limit = v;
        }
        return limit;
    }
}
