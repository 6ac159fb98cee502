// Stand-in for androidx.core FileProvider's path strategy (no registry serves it).
package provider;

import java.util.HashMap;

public final class ProviderPaths {
    public final String authority;
    // root name -> canonical root directory
    public final HashMap roots;

    public ProviderPaths(String authority, HashMap roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
