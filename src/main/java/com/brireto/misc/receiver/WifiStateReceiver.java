/*
 * Posts a warning notification when Wi-Fi is turned off while auto trips are enabled. A Realm
 * instance is opened first and closed at the end. If opening it throws, the error goes to the
 * crash logger and no notification is posted.
 */
package com.brireto.misc.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import androidx.core.app.NotificationCompat;

import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.trip.service.AutoTripService;

import io.realm.Realm;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

public class WifiStateReceiver extends BroadcastReceiver {

    /**
     * The id is fixed, so each later warning replaces the one already shown instead of adding
     * another.
     */
    private static final int notificationId = 8531467;

    public WifiStateReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Realm realm;
        try {
            realm = BriretoApplication.getRealm(context);
        } catch (RealmError | RealmFileException e) {
            BriretoCrashLogger.INSTANCE.logException(e);
            return;
        }

        // An intent without the extra reads as WIFI_STATE_UNKNOWN, which matches neither checked
        // state, so nothing is posted.
        final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING) {
            if (AutoTripService.isEnabled(context)) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                // The expanded notification shows the full message; the collapsed one shows the
                // same text through setContentText.
                style.bigText(context.getString(R.string.wifi_disabled_message));

                // On Android 8 and later, the notification is shown only if a channel with this id
                // has been created.
                NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "com.brireto.notification.channel.tracking");

                builder.setContentTitle(context.getString(R.string.wifi_disabled_title));
                builder.setContentText(context.getString(R.string.wifi_disabled_message));
                builder.setSmallIcon(R.drawable.notification_icon);
                builder.setStyle(style);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notificationId, builder.build());

            }
        }

        // This closes the instance opened at the start; the early return above happens only when
        // none was opened.
        realm.close();
    }
}
