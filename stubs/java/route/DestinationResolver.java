// Stand-in for androidx.core's FontRequest (no registry serves it).
package route;

public final class DestinationResolver {
    public final String authority;
    public final String providerPackage;
    public final String query;

    public DestinationResolver(String authority, String providerPackage, String query) {
        this.authority = authority;
        this.providerPackage = providerPackage;
        this.query = query;
    }
}
