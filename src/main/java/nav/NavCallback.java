package nav;

/** Receives a navigation failure message. */
public interface NavCallback {
    void onError(String message);
}
