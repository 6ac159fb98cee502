// Stand-in for androidx.core's font request callback holder (no registry serves it).
package common;

public final class NavCallback {
    // the font callback (nav.NavIntents), told on the main thread
    public Object callback;
}
