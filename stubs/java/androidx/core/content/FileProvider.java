// Stand-in for androidx.core's FileProvider (no registry serves it).
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import provider.ProviderPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class FileProvider extends ContentProvider {
    private static final HashMap<String, ProviderPaths> cache = new HashMap<>();

    // Roots come from the provider's android.support.FILE_PROVIDER_PATHS xml.
    public static synchronized ProviderPaths a(Context ctx, String authority) {
        ProviderPaths paths = cache.get(authority);
        if (paths != null) return paths;
        HashMap<String, File> roots = new HashMap<>();
        PackageManager pm = ctx.getPackageManager();
        try (XmlResourceParser xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            for (int t; (t = xml.next()) != XmlResourceParser.END_DOCUMENT; ) {
                if (t != XmlResourceParser.START_TAG) continue;
                String tag = xml.getName();
                // Only cache-path, files-path and external-cache-path give roots here;
                // FileProvider also maps tags such as root-path and external-path.
                File base = "cache-path".equals(tag) ? ctx.getCacheDir()
                        : "files-path".equals(tag) ? ctx.getFilesDir()
                        : "external-cache-path".equals(tag) ? ctx.getExternalCacheDir() : null;
                if (base != null)
                    roots.put(xml.getAttributeValue(null, "name"),
                            new File(base, xml.getAttributeValue(null, "path")).getCanonicalFile());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS", e);
        }
        paths = new ProviderPaths(authority, roots);
        cache.put(authority, paths);
        return paths;
    }

    // content://authority/<root name>/<path under that root>
    private File fileFor(Uri uri) throws FileNotFoundException {
        // A URI without a matching root, or one resolving outside it, gives FileNotFoundException
        // here, where FileProvider throws IllegalArgumentException or SecurityException.
        String path = uri.getEncodedPath();
        int slash = path.indexOf('/', 1);
        File root = slash < 0 ? null : (File) a(getContext(), uri.getAuthority()).roots.get(Uri.decode(path.substring(1, slash)));
        if (root == null) throw new FileNotFoundException("No root for " + uri);
        try {
            File file = new File(root, Uri.decode(path.substring(slash + 1))).getCanonicalFile();
            if (file.getPath().startsWith(root.getPath())) return file;
        } catch (java.io.IOException ignored) {
        }
        throw new FileNotFoundException("Outside the roots: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The projection is ignored and both columns always come back, unlike FileProvider, which
        // returns only requested ones.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = fileFor(uri);
            cursor.addRow(new Object[] {file.getName(), file.length()});
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // FileProvider takes the type from each file's extension; here only .apk gets its own.
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try {
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("No external updates");
    }
}
