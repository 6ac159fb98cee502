/*
 * Click listener for a settings row described by a PlaylistItem. Mode 0 writes the item's name
 * into names[0] of the ActionList target, then runs actions[0], which can read the name from that
 * slot. Any other mode casts target to an Activity. There, only the name "net" does anything: it
 * opens Wi-Fi settings, with general settings as the fallback.
 */
package app.bridge;

public final class SettingsClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final Object target;
    public final app.bridge.PlaylistItem spec;

    public SettingsClickListener(Object target, app.bridge.PlaylistItem spec, int mode) {
        this.mode = mode;
        this.target = target;
        this.spec = spec;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0:
                app.bridge.ActionList host = (app.bridge.ActionList) target;
                host.names[0] = spec.name;
                host.actions[0].run();
                break;

            default:
                android.app.Activity activity = (android.app.Activity) target;
                if ("net".equals(spec.name)) {
                    app.bridge.GuardUtil.startFirstActivity(activity,
                            new android.content.Intent("android.settings.WIFI_SETTINGS"),
                            new android.content.Intent("android.settings.SETTINGS"));
                }
                break;
        }
    }
}
