package app.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

/** API 26+ calls of the service, its notification and the logs. */
public abstract class ApiCompat {
    public static void startForegroundService(Context ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }

    public static NotificationChannel createServiceChannel() {
        return new NotificationChannel("dudu_bridge_channel", "DUDU Cast", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel ch) {
        ch.setDescription("Dịch vụ cầu nối HUD chạy nền");
    }

    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    public static Notification.Builder setBadgeIconType(Notification.Builder b) {
        return b.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static Notification.Builder setSettingsText(Notification.Builder b) {
        return b.setSettingsText(null);
    }

    public static Notification.Builder setShortcutId(Notification.Builder b) {
        return b.setShortcutId(null);
    }

    public static Notification.Builder setTimeoutAfter(Notification.Builder b) {
        return b.setTimeoutAfter(0);
    }

    public static Notification.Builder setGroupAlertBehavior(Notification.Builder b) {
        return b.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    public static void writeBytes(Path path, byte[] bytes, OpenOption[] options) throws IOException {
        Files.write(path, bytes, options);
    }
}
