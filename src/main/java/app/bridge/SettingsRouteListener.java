/*
 * Routes a click on a setup row to its screen, picked by the PlaylistItem's name. Three names open
 * system settings through GuardUtil.startFirstActivity, each with fallbacks that end at the
 * general settings screen. "loc" and "lic" are handed to the BridgeListener flow, and any other
 * name is ignored.
 */
package app.bridge;

public final class SettingsRouteListener implements android.view.View.OnClickListener {
    public final app.bridge.PlaylistItem spec;
    public final app.bridge.BridgeListener flow;
    public final android.app.Activity activity;

    public SettingsRouteListener(android.app.Activity activity,
                                 app.bridge.BridgeListener flow,
                                 app.bridge.PlaylistItem spec) {
        this.activity = activity;
        this.flow = flow;
        this.spec = spec;
    }

    @Override
    public final void onClick(android.view.View view) {
        // A switch on a String throws NullPointerException if spec.name is null.
        switch (spec.name) {
            case "wyn":
                app.bridge.GuardUtil.startFirstActivity(activity,
                        new android.content.Intent("android.settings.ACCESSIBILITY_SETTINGS"),
                        new android.content.Intent("android.settings.SETTINGS"));
                break;

            case "net":
                // Tethering candidates are given in order of preference: the tethering action, two
                // explicit com.android.settings components, wireless settings, then general
                // settings.
                app.bridge.GuardUtil.startFirstActivity(activity,
                        new android.content.Intent("android.settings.TETHER_SETTINGS"),
                        new android.content.Intent().setComponent(new android.content.ComponentName(
                                "com.android.settings", "com.android.settings.TetherSettings")),
                        new android.content.Intent().setComponent(new android.content.ComponentName(
                                "com.android.settings", "com.android.settings.Settings$TetherSettingsActivity")),
                        new android.content.Intent("android.settings.WIRELESS_SETTINGS"),
                        new android.content.Intent("android.settings.SETTINGS"));
                break;

            case "notif":
                app.bridge.GuardUtil.startFirstActivity(activity,
                        new android.content.Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
                        new android.content.Intent("android.settings.SETTINGS"));
                break;

            case "loc":
                // Location and license rows go through the flow rather than an intent.
                flow.requestLocation();
                break;

            case "lic":
                flow.openActivate();
                break;

            default:
                break;
        }
    }
}
