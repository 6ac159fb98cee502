// Stand-in for androidx.core's ActivityRecreator internals (no registry serves it).
package recreation;

public final class ResourceIds {
    public static int value;
}
