/*
 * Resolves a typeface for a request, first consulting a shared cache keyed by cacheId, then
 * fetching fonts through FontProviderLookup and building a typeface via TypefaceFactory. A
 * successful build is cached and returned as a FontResult holding the typeface. Every failure
 * returns a FontResult holding a status code instead. A single-thread background executor for font
 * work is also built here.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import common.UpdateInfo;
import route.DestinationResolver;
import typeface.TypefaceFactory;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {
    public static final k.f_2 typefaceCache = new k.f_2(16);
    public static final ThreadPoolExecutor fontExecutor;
    public static final Object fontLock = new Object();
    public static final k.k_2 providerCache = new k.k_2();

    static {
        ThreadFactoryConfig factoryConfig = new ThreadFactoryConfig();
        factoryConfig.name = "fonts-androidx";
        factoryConfig.priority = Process.THREAD_PRIORITY_BACKGROUND;
        // Core size 0 with a maximum of 1 and an unbounded queue means at most one worker runs
        // tasks in order; allowCoreThreadTimeOut lets it exit after 10 s idle.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), factoryConfig);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        fontExecutor = threadPoolExecutor;
    }

    public static FontResult getTypeface(String cacheId, Context context, DestinationResolver request, int style) {
        Typeface typeface = (Typeface) typefaceCache.a(cacheId);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        UpdateInfo result;
        try {
            result = FontProviderLookup.fetchFonts(context, request);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package maps to status -1.
            return new FontResult(-1);
        }
        int status;
        int resultCode = result.code;
        Object fonts = result.value;
        // Fetch code 0 with no entries gives status 1; an entry with a negative code gives -3 and
        // a positive entry code is returned as is; fetch code 1 gives -2, and anything else gives
        // -3. For example, entries with codes 0 and 2 give status 2.
        if (resultCode == 0) {
            FontEntry[] entries = (FontEntry[]) fonts;
            if (entries == null || entries.length == 0) {
                status = 1;
            } else {
                status = 0;
                for (int index = 0; index < entries.length; index++) {
                    int entryCode = entries[index].resultCode;
                    if (entryCode != 0) {
                        status = entryCode < 0 ? -3 : entryCode;
                        break;
                    }
                }
            }
        } else if (resultCode == 1) {
            status = -2;
        } else {
            status = -3;
        }
        if (status != 0) {
            return new FontResult(status);
        }
        Typeface created = TypefaceFactory.impl.createFromFonts(context, (FontEntry[]) fonts, style);
        if (created != null) {
            typefaceCache.b(cacheId, created);
            return new FontResult(created);
        }
        return new FontResult(-3);
    }
}
