package app.bridge;

import java.util.ArrayList;

/** One step of the setup guide. state: 0 = done, 1 = to do, 2 = waiting, 3 = optional. */
public final class PlaylistItem {
    public final String name;
    public final String label;
    public int state;
    public String statusText;
    public String description;
    public final ArrayList<String> steps = new ArrayList<String>();
    public String actionLabel;
    public String action2Label;

    public PlaylistItem(String name, String label) {
        this.name = name;
        this.label = label;
    }
}
