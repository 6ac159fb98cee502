package app.bridge;

/** Listener for a tapped zone of the dashboard overlay. */
public interface ZoneClickListener {
    void onZoneClick(int zone);
}
