package app.bridge;

/** Receives the folder the user picked; null when nothing was picked. */
public interface UriCallback {
    void onUsbPicked(android.net.Uri uri);
}
