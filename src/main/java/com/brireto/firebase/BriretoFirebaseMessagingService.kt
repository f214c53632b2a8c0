/*
 * Turns incoming Firebase messages into system notifications that open IntroCollectiveActivity
 * with the message's click_action as an extra. onMessageReceived chooses the path. A notification
 * payload with a body goes to postNotification, which builds a tappable, auto-cancelling
 * notification. Anything else is treated as a data message, and postDataMessage builds a
 * notification with Yes and No buttons instead of a content intent. Both paths read the channel id
 * from resources and give each notification a random id.
 */
package com.brireto.firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brireto.R
import com.brireto.login.tutorial2.IntroCollectiveActivity

class BriretoFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message with no notification payload, or one without a body, takes the data path, so
        // its title and text come only from the data map.
        if (remoteMessage.notification != null && remoteMessage.notification!!.body != null) {
            postNotification(remoteMessage)
        } else {
            val data = remoteMessage.data
            postDataMessage(data)
        }
    }

    private fun postDataMessage(data: Map<String, String>) {
        // Missing keys default to an empty action, an empty message and the title "Brireto".
        val action = data["click_action"] ?: ""
        val title = data["title"] ?: "Brireto"
        val message = data["message"] ?: ""

        val intent = Intent(applicationContext, IntroCollectiveActivity::class.java)
        // SINGLE_TOP lets an IntroCollectiveActivity already on top receive the intent instead of
        // having a new instance stacked on it.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("click_action", action)
        // Math.random() is below 1, so the id ranges from 0 to 32766; for example, 32767 × 0.5
        // gives 16383. Distinct ids keep later notifications from replacing earlier ones unless
        // two ids happen to match.
        val notificationId = (Short.MAX_VALUE * Math.random()).toInt()
        // The notification id serves as request code, so each notification keeps its own
        // PendingIntent carrying its own message's click_action.
        val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        // No gets an Intent with no target, so only Yes reaches IntroCollectiveActivity.
        val noOpPendingIntent = PendingIntent.getActivity(applicationContext, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val channelId = getString(R.string.server_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val confirmAction = NotificationCompat.Action(
                R.drawable.ic_confirm,
                resources.getString(R.string.label_yes),
                pendingIntent
        )

        val cancelAction = NotificationCompat.Action(
                R.drawable.ic_notification_cancel,
                resources.getString(R.string.label_no),
                noOpPendingIntent
        )
        // No content intent is set here, so tapping the body opens nothing and only the Yes button
        // leads into the app.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(defaultSoundUri)
                .addAction(confirmAction)
                .addAction(cancelAction)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId,
                notificationBuilder.build())
    }

    private fun postNotification(remoteMessage: RemoteMessage) {
        // The double !! relies on onMessageReceived having already checked the notification and
        // its body for null.
        val notificationBody = remoteMessage.notification!!.body!!
        val data = remoteMessage.data
        val actionKey = "click_action"
        // A missing click_action becomes an empty extra, so the activity always finds the key
        // present.
        val action = data[actionKey] ?: ""

        // A notification without a title is shown under "Brireto", the same default the data path
        // uses.
        val title = remoteMessage.notification!!.title ?: "Brireto"
        val intent = Intent(applicationContext, IntroCollectiveActivity::class.java)
        intent.putExtra(actionKey, action)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val notificationId = (Short.MAX_VALUE * Math.random()).toInt()
        val pendingIntent = PendingIntent.getActivity(
                this,
                notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        val channelId = getString(R.string.server_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(
                notificationId,
                notificationBuilder.build()
        )
    }
}
