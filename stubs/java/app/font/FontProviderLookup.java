// Stand-in for androidx.core's FontProvider (no registry serves it).
package app.font;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.FontsContract.Columns;

import common.UpdateInfo;
import route.DestinationResolver;

import java.util.ArrayList;

public final class FontProviderLookup {
    // Asks the request's font provider for the fonts matching its query; code 0 with the FontEntry[].
    public static UpdateInfo fetchFonts(Context context, DestinationResolver request)
            throws PackageManager.NameNotFoundException {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(request.authority, 0);
        // Only the package name is checked here; androidx's FontProvider also matches the
        // provider's signing certificates against the request's.
        if (info == null || !info.packageName.equals(request.providerPackage)) {
            throw new PackageManager.NameNotFoundException("No font provider " + request.authority);
        }
        Uri base = new Uri.Builder().scheme("content").authority(request.authority).build();
        Uri files = Uri.withAppendedPath(base, "file");
        ArrayList<FontEntry> entries = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(base, new String[] {Columns._ID, Columns.FILE_ID,
                Columns.TTC_INDEX, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE},
                "query = ?", new String[] {request.query}, null)) {
            while (c != null && c.moveToNext()) {
                Uri uri = c.isNull(1) ? ContentUris.withAppendedId(base, c.getLong(0))
                        : ContentUris.withAppendedId(files, c.getLong(1));
                entries.add(new FontEntry(uri, c.getInt(2), c.getInt(3), c.getInt(4) == 1, c.getInt(5)));
            }
        }
        return new UpdateInfo(0, entries.toArray(new FontEntry[0]));
    }
}
