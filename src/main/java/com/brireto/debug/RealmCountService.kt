/*
 * Keeps an ongoing debug notification showing how many Realm instances RealmUtil reports as open.
 * onStartCommand posts a starting title, then schedules one Timer that every 2000 ms reads the
 * count, sets a vibration when it exceeds two, and reposts under the same id so the notification
 * updates in place. onDestroy cancels the timer.
 */
package com.brireto.debug

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.brireto.R

import io.realm.RealmUtil

import java.util.Timer
import java.util.TimerTask

class RealmCountService : Service() {
    companion object {
        const val NOTIFICATION_ID = 1248629
    }

    lateinit var notificationManager: NotificationManager
    lateinit var builder: NotificationCompat.Builder
    var timer: Timer? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        builder = NotificationCompat.Builder(this, "com.brireto.notification.channel.debug")
                .setSmallIcon(R.drawable.notification_icon)
                .setOngoing(true)

        notificationManager.notify(NOTIFICATION_ID, builder.setContentTitle("Starting Realm Count").build())

        // The null check stops repeated start commands from stacking timers; later starts only
        // replace the builder and manager fields, which the running task reads again on each tick.
        if (timer == null) {
            timer = Timer().apply {
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        try {
                            val count = RealmUtil.getRealmCount()
                            // Example: a count of 3 sets the eight-step pattern, while 2 or fewer
                            // clears it with an empty array.
                            if (count > 2) {
                                builder.setVibrate(longArrayOf(100, 100, 100, 100, 100, 100, 100, 100))
                            } else {
                                builder.setVibrate(longArrayOf())
                            }
                            notificationManager.notify(NOTIFICATION_ID, builder.setContentTitle("$count Realms are open in Brireto").build())
                        } catch (e: Exception) {
                            // A failed count is only logged, so the timer keeps running and
                            // retries on the next tick.
                            e.printStackTrace()
                        }
                    }
                }, 0, 2000)
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        super.onDestroy()
    }
}
