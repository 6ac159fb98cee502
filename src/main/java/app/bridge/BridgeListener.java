package app.bridge;

/** What the setup guide asks of the host activity: pick the USB folder, activate, location. */
public interface BridgeListener {
    void pickUsb(UriCallback cb);

    void openActivate();

    void requestLocation();
}
