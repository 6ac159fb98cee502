package app.bridge;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

/**
 * Tries multiple ways to open YouTube Music.
 * Strategy:
 *   1. If the input is an http(s) URL -> open it directly in YouTube Music.
 *   2. Otherwise, or if that fails -> send a media search intent to YouTube Music.
 *   3. If that fails -> open a music.youtube.com search URL.
 *   4. If that fails too -> throw.
 */
public abstract class YouTubeLauncher {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A null link throws NullPointerException before any fallback runs. RuntimeException is thrown
     * only after all three options fail.
     */
    public static void openInYouTubeMusic(Context ctx, String link) {
        // Option 1: URL -> open directly in YouTube Music
        if (link.startsWith("http://") || link.startsWith("https://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Limited to the YouTube Music package. If it is absent, startActivity throws and the
            // next option runs.
            intent.setPackage("com.google.android.apps.youtube.music");
            // NEW_TASK is needed because ctx may be a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ignored) {
                // fall through to other options
            } catch (Exception ignored) {
            }
        }

        // Option 2: Search via the media play-from-search intent
        try {
            Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
            intent.setPackage("com.google.android.apps.youtube.music");
            // The whole input is the query, including a URL that option 1 could not open.
            intent.putExtra(SearchManager.QUERY, link);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return;
        } catch (ActivityNotFoundException ignored) {
        } catch (Exception ignored) {
        }

        // Option 3: Build a search URL on music.youtube.com
        try {
            Uri uri = Uri.parse("https://music.youtube.com/search?q=" + Uri.encode(link));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // No package is set, so any browser or app that handles the URL may open it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return;
        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException("Could not launch YouTube Music: " + e.getMessage());
        }
    }

    /** Strategy: open with the first preferred video app that accepts the intent, else with any handler */
    public static void openInVideoApp(Context ctx, String link) {
        // Determine target URL: if it's a URL, use as-is. Otherwise build a YouTube search URL.
        Uri targetUri;
        if (link.startsWith("http://") || link.startsWith("https://")) {
            targetUri = Uri.parse(link);
        } else {
            targetUri = Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(link));
        }

        // Try these packages in order
        String[] prefer = new String[] {"com.liskovsoft.videomanager", "com.teamsmart.videomanager.tv", "com.google.android.youtube"};
        // Order matters: the first package whose startActivity does not throw wins.
        for (String pkg : prefer) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
                intent.setPackage(pkg);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }

        // Fallback: open with any handler
        Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Outside any try: if no app handles the URI, ActivityNotFoundException reaches the
        // caller.
        ctx.startActivity(intent);
    }

    /** Sends the key (down, then up) to the media session that is playing. */
    public static void dispatchMediaKeyEventToYouTube(Context ctx, KeyEvent event) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.dispatchMediaKeyEvent(event);
        am.dispatchMediaKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
    }
}
