/*
 * Posts a local notification each time a broadcast arrives with both context and intent non-null.
 */
package com.brireto.trip.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brireto.R
import java.util.UUID

class NotificationMessage : BroadcastReceiver()
{
    private fun threeDayUnConnectedWithDeviceNotification(context: Context)
    {
        val notifyMgr = NotificationManagerCompat.from(context)

        // Posts on the voice channel, and setAutoCancel removes the notification when it is
        // tapped.
        val notificationBuilder = NotificationCompat.Builder(context, "com.brireto.notification.channel.voice")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("Brireto")
            .setContentText("you have been unconnected with voice device for three days")
            .setAutoCancel(true)

        // A random UUID hash is used as the ID, so each alert gets its own slot instead of
        // replacing an earlier one, barring a hash collision.
        notifyMgr.notify(UUID.randomUUID().hashCode(), notificationBuilder.build())
    }

    override fun onReceive(context: Context?, intent: Intent?)
    {
        if (intent == null || context == null)
        {
            return
        }

        threeDayUnConnectedWithDeviceNotification(context)
    }
}
