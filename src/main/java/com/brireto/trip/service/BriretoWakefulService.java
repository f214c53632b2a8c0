/*
 * Posts the "message" extra of a wakeful intent as a notification with expanded text on the
 * tracking channel. It then releases the wake lock through
 * BriretoWakefulReceiver.completeWakefulIntent. A missing or empty message posts nothing.
 */
package com.brireto.trip.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.brireto.R;
import com.brireto.misc.receiver.BriretoWakefulReceiver;

public class BriretoWakefulService extends IntentService {
    public BriretoWakefulService() {
        super("BriretoWakefulService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if(extras == null) {
            return;
        }

        String text = extras.getString("message");
        if(text != null && !text.isEmpty()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.brireto.notification.channel.tracking");
            builder.setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle("Brireto")
                    .setContentText(text);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(text);

            builder.setStyle(style);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A fixed id, so each new message replaces the previous notification rather than
            // adding another.
            int id = 1235486365;
            notificationManager.notify(id, builder.build());
        }

        BriretoWakefulReceiver.completeWakefulIntent(intent);

    }
}
