package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;

/** API 29+ calls of BridgeService: typed foreground start (notification id 8888) and builder flags. */
public abstract class BridgeServiceApi29 {
    public static void startForeground(Service service, Notification notification, int type) {
        service.startForeground(8888, notification, type);
    }

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(8888, notification);
    }

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allow) {
        builder.setAllowSystemGeneratedContextualActions(allow);
    }

    public static void clearBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
