package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;

/** API 29+ calls of BridgeService: typed foreground start (notification id 8888) and builder flags. */
public abstract class g0_2 {
    public static void r(Service service, Notification n, int type) {
        service.startForeground(8888, n, type);
    }

    public static void q(Service service, Notification n) {
        service.startForeground(8888, n);
    }

    public static void m(Notification.Builder b, boolean allow) {
        b.setAllowSystemGeneratedContextualActions(allow);
    }

    public static void l(Notification.Builder b) {
        b.setBubbleMetadata(null);
    }
}
