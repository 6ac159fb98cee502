/*
 * Runs a long-lived foreground service that keeps the app's bridge components running in the
 * background. onCreate performs all start-up in a fixed order: it creates the notification channel
 * and enters the foreground, takes a 12-hour partial wake lock, and starts the TinyHttpServer
 * thread and LocationTracker. It then starts background threads that are guarded by static flags
 * so each is created once per process, asks for a notification-listener rebind, and schedules an
 * hourly license revocation check. onStartCommand refreshes the notification with the device IP
 * and, for starts made by BootReceiver with the from_boot extra, schedules a delayed memory clean.
 * onDestroy stops the revocation executor and the server and releases the wake lock.
 */
package com.pritevik.bridge;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.d_2;
import androidx.lifecycle.BridgeServiceApi29;

import app.bridge.ApiCompat;
import app.bridge.PeriodicTask;
import app.bridge.GuardUtil;
import app.bridge.KitWarning;
import app.bridge.MemoryCleaner;
import app.bridge.TinyHttpServer;
import app.bridge.UpdateChecker;

import com.pritevik.bridge.hud.LocationTracker;
import com.pritevik.bridge.lic.License;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nav.NavIntents;

/**
 * Foreground service — runs the DUDU bridge in background.
 * Starts a TinyHttpServer, tracks phone location, and holds a CPU WakeLock.
 * Also schedules an hourly license revocation check.
 */
public class BridgeService extends Service {

    private static final String TAG = "BridgeService";
    private static final String CHANNEL_ID = "dudu_bridge_channel";
    /**
     * The same id is used by startForeground below API 29 and by updateNotification, so each
     * refresh replaces the service notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 8888;

    /**
     * Stays null when PowerManager is unavailable, which is why onDestroy checks it before
     * releasing.
     */
    private PowerManager.WakeLock wakeLock;
    private TinyHttpServer server;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start requests
        // such as BootReceiver's.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "BridgeService onCreate");

        // The channel is created before the first notification is built, because on API 26+ a
        // notification whose channel does not exist is not shown.
        createNotificationChannel();
        Notification notif = buildNotification("Đang khởi động dịch vụ...");

        // API 29+: declare the foreground-service type; location only when a location permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Example: with only coarse location granted the type is location|dataSync; with
            // neither permission it is dataSync alone.
            int fgServiceType = 0;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                fgServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            } else {
                fgServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            }
            // If the typed start throws, the service still enters the foreground through the
            // untyped call, so start-up continues.
            try {
                BridgeServiceApi29.startForeground(this, notif, fgServiceType);
            } catch (Exception e) {
                // Fall back to starting in the foreground without a type.
                BridgeServiceApi29.startForeground(this, notif);
            }
        } else {
            startForeground(NOTIF_ID, notif);
        }

        // Acquire CPU WakeLock for 12 hours max
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // 12 * 60 * 60 * 1000 = 43,200,000 ms. The lock releases itself after that time even if
        // onDestroy never runs.
        if (pm != null) {
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "PriteVikBridge:WakeLock");
            wakeLock.acquire(12 * 60 * 60 * 1000L);
        }

        // Start HTTP server
        server = new TinyHttpServer(this);
        // The running check and the executor assignment happen under the server's monitor, the
        // same lock onDestroy takes, so a stop cannot interleave with this start.
        synchronized (server) {
            if (!server.running) {
                server.running = true;
                server.executor = Executors.newCachedThreadPool();
                new Thread(new d_2(7, server)).start();
            }
        }

        // Start tracking phone location
        LocationTracker.start(this);

        // Auto-update: kick off background checker
        synchronized (UpdateChecker.class) {
            // These static guards outlive a single service instance, and onDestroy does not reset
            // them. A later onCreate in the same process therefore leaves the existing threads
            // alone instead of starting duplicates. Both UpdateChecker tasks run on one thread 120
            // s after the first creation.
            if (!UpdateChecker.started) {
                UpdateChecker.started = true;
                Context appContext = getApplicationContext();
                HandlerThread thread = new HandlerThread("AutoUpdate");
                thread.start();
                UpdateChecker.handler = new Handler(thread.getLooper());
                UpdateChecker.handler.postDelayed(new UpdateChecker(appContext, 0), 120000L);
                UpdateChecker.handler.postDelayed(new UpdateChecker(appContext, 1), 120000L);
            }
        }
        synchronized (KitWarning.class) {
            // Same once-per-process guard. Here the single PeriodicTask first runs 30 s after
            // creation on its own KitGuard thread.
            if (!KitWarning.checked) {
                KitWarning.checked = true;
                Context appContext = getApplicationContext();
                HandlerThread thread = new HandlerThread("KitGuard");
                thread.start();
                Handler handler = new Handler(thread.getLooper());
                handler.postDelayed(new PeriodicTask(appContext, handler, 1), 30000L);
            }
        }

        // Ask Android to rebind the notification listener at service start.
        try {
            // The call is wrapped so that a failure is only logged and does not abort the
            // remaining start-up steps below.
            android.service.notification.NotificationListenerService.requestRebind(
                    new android.content.ComponentName(this,
                            com.pritevik.bridge.hud.NavListener.class));
        } catch (Exception e) {
            Log.w(TAG, "requestRebind failed", e);
        }

        // Accessibility keeper thread, first run after 10 s
        synchronized (com.pritevik.bridge.hud.AccessKeeper.class) {
            // The thread field doubles as the once-only flag, so it is created and started inside
            // the same synchronized block that checks it.
            if (com.pritevik.bridge.hud.AccessKeeper.keeperThread == null) {
                Context appContext = getApplicationContext();
                com.pritevik.bridge.hud.AccessKeeper.keeperThread = new HandlerThread("a11y-keeper");
                com.pritevik.bridge.hud.AccessKeeper.keeperThread.start();
                Handler handler = new Handler(com.pritevik.bridge.hud.AccessKeeper.keeperThread.getLooper());
                handler.postDelayed(new PeriodicTask(appContext, handler, 2), 10000L);
            }
        }

        GuardUtil.scheduleGuard(this);

        com.pritevik.bridge.hud.ArrowBookSync.sync(this);

        // Revocation check: first after 20 s, then hourly
        try {
            // A fixed delay means each check starts an hour after the previous one finished. The
            // inner catch is needed because an exception escaping run() would cancel every later
            // execution.
            revocationChecker = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
            revocationChecker.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override public void run() {
                            try {
                                License.get(getApplicationContext()).checkRevocation(getApplicationContext());
                            } catch (Exception ignore) {}
                        }
                    },
                    20L,
                    3600L,
                    java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) { Log.w(TAG, "revocation scheduler failed", e); }
        // Runs last so the "starting" text shown while entering the foreground is replaced by the
        // ready text with the IP.
        updateNotification();
    }

    private java.util.concurrent.ScheduledExecutorService revocationChecker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including repeated ones, so the shown IP is refreshed each
        // time.
        updateNotification();

        // Started from boot: if auto-clean is enabled, wait 90 s, then clean on a background thread.
        if (intent != null && intent.getBooleanExtra("from_boot", false)) {
            // A missing preference counts as enabled, so a fresh install cleans after boot.
            SharedPreferences prefs = getSharedPreferences("clean", MODE_PRIVATE);
            boolean autoBoot = prefs.getBoolean("auto_boot", true);
            if (autoBoot) {
                // The delay is counted on the main looper, and the clean then runs on a new thread
                // so it does not block the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> new Thread(new MemoryCleanerRunnable(this)).start(), 90000L);
            }
        }

        // START_STICKY: if process killed, system restarts service
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "BridgeService onDestroy");
        // shutdownNow drops the hourly schedule and interrupts a check that is in progress.
        if (revocationChecker != null) revocationChecker.shutdownNow();
        if (server != null) {
            // Clearing running and closing the socket and the executor under the server's monitor
            // undoes the start done in onCreate. Errors are swallowed so that the wake-lock
            // release below still happens.
            synchronized (server) {
                server.running = false;
                try {
                    ServerSocket serverSocket = server.serverSocket;
                    if (serverSocket != null) serverSocket.close();
                    ExecutorService executor = server.executor;
                    if (executor != null) executor.shutdownNow();
                } catch (Exception ignore) {}
            }
        }
        // isHeld is checked because the 12-hour timeout may already have released the lock, and
        // releasing an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /** Create notification channel once — required for Android 8+ */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ApiCompat.createServiceChannel();
            ApiCompat.setChannelDescription(ch);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String msg) {
        Intent openApp = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is set because API 31+
        // requires a mutability flag.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp, PendingIntent.FLAG_IMMUTABLE);
        // Long text is cut to 5120 characters; for example, a 6000-character message keeps its
        // first 5120. A null message passes through unchanged.
        CharSequence text = msg != null && msg.length() > 5120 ? msg.subSequence(0, 5120) : msg;

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = ApiCompat.createBuilder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        // setOngoing(true) keeps the notification from being swiped away. Most other setters put
        // fields to empty or neutral values.
        b.setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.ic_menu_compass, 0)
                .setContent(null)
                .setTicker(null, null)
                .setVibrate(null)
                .setLights(0, 0, 0)
                .setOngoing(true)
                .setOnlyAlertOnce(false)
                .setAutoCancel(false)
                .setDefaults(0)
                .setContentTitle("DUDU Cast")
                .setContentText(text)
                .setContentInfo(null)
                .setContentIntent(pi)
                .setDeleteIntent(null)
                .setFullScreenIntent(null, false)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(0, 0, false);
        // The low priority only matters below API 26; on newer systems the channel's importance
        // applies instead.
        b.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
        b.setShowWhen(true);
        b.setLocalOnly(false).setGroup(null).setGroupSummary(false).setSortKey(null);
        b.setCategory(null).setColor(Notification.COLOR_DEFAULT).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null)
                .setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        b.setExtras(null).setRemoteInputHistory((CharSequence[]) null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.setGroupAlertBehavior(ApiCompat.setTimeoutAfter(ApiCompat.setShortcutId(
                    ApiCompat.setSettingsText(ApiCompat.setBadgeIconType(b)))));
            // Channel notifications stay silent
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                b.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BridgeServiceApi29.setAllowSystemGeneratedContextualActions(b, true);
            BridgeServiceApi29.clearBubbleMetadata(b);
        }
        return b.build();
    }

    /** Rebuild + refresh notification so clients can see HTTP status */
    private void updateNotification() {
        // The port in the text is the fixed string 8888 and is not read from the server.
        // NavIntents.getLocalIp is called again on every refresh.
        Notification n = buildNotification("Sẵn sàng: http://" + NavIntents.getLocalIp() + ":8888");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, n);
    }

    /** Runs the memory cleaner with the application context. */
    private static class MemoryCleanerRunnable implements Runnable {
        private final BridgeService svc;

        MemoryCleanerRunnable(BridgeService svc) {
            this.svc = svc;
        }

        @Override
        public void run() {
            // The application context is looked up when the task runs, 90 s after it was
            // scheduled.
            MemoryCleaner.cleanMemory(svc.getApplicationContext());
        }
    }
}
