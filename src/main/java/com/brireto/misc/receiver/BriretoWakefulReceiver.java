/*
 * Hands the broadcast's "message" extra to BriretoWakefulService through startWakefulService,
 * which holds a wake lock until completeWakefulIntent is called with that intent. An intent with
 * no extras makes getString throw on the null bundle, and the catch then ends the method without
 * starting anything. A bundle that lacks the key still forwards a null message.
 */
package com.brireto.misc.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.brireto.trip.service.BriretoWakefulService;

public class BriretoWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message;
        try {
            Bundle extras = intent.getExtras();
            message = extras.getString("message");
        } catch (NullPointerException e) {
            return;
        }

        Intent serviceIntent = new Intent(context, BriretoWakefulService.class);
        serviceIntent.putExtra("message", message);

        // Start the service, keeping the device awake while it is launching.
        Log.i(BriretoWakefulReceiver.class.getSimpleName(), "Starting service @ " + SystemClock.elapsedRealtime());
        startWakefulService(context, serviceIntent);
    }
}
