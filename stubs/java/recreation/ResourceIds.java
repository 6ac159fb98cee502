// Stand-in for androidx.core's ActivityRecreator internals (R8-renamed; no registry serves it).
package recreation;

public final class ResourceIds {
    public static int value;
}
