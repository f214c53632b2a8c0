// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: takes the
// intents the push host sends to the app's service (MESSAGING_EVENT with the message's extras,
// NEW_TOKEN with "token") and hands them to onMessageReceived/onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.google.firebase.iid.FirebaseInstanceId

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.google.firebase.MESSAGING_EVENT" -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            "com.google.firebase.messaging.NEW_TOKEN" -> intent.getStringExtra("token")?.let {
                FirebaseInstanceId.getInstance().token = it
                onNewToken(it)
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
