package com.pritevik.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.bridge.ApiCompat;

/**
 * Starts BridgeService when the boot broadcast arrives, flagging the start as coming from boot.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent can be null here, in which case an empty action is logged and the service is
        // still started.
        Log.i(TAG, "Received boot intent: "
                + (intent != null ? intent.getAction() : ""));

        Intent serviceIntent = new Intent(context, BridgeService.class);
        // BridgeService.onStartCommand reads this flag to decide whether to schedule the delayed
        // boot clean.
        serviceIntent.putExtra("from_boot", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26+: start as a foreground service
            ApiCompat.startForegroundService(context, serviceIntent);
        } else {
            // Below API 26: plain startService()
            context.startService(serviceIntent);
        }
    }
}
