/*
 * Registers for activity recognition updates delivered to RecognitionService about every 20
 * seconds, then sends a local broadcast announcing the request. The PendingIntent uses a fixed
 * request code and FLAG_UPDATE_CURRENT, so repeated calls resolve to the same PendingIntent.
 */
package com.brireto.library

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.ActivityRecognitionClient
import com.brireto.trip.service.RecognitionService

import java.util.concurrent.TimeUnit

class BriretoDetectionRequester {

    fun requestActivityUpdates(context: Context) {
        val activityRecognitionClient = ActivityRecognitionClient(context)
        val intent = createRequestPendingIntent(context)
        // The interval is 20 seconds converted to milliseconds; the system treats it as a hint and
        // may deliver updates faster or slower.
        activityRecognitionClient.requestActivityUpdates(TimeUnit.SECONDS.toMillis(20), intent)
        // The broadcast goes out as soon as the request is issued, not after it succeeds, because
        // the returned Task is ignored.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BriretoDetectionRequester.ACTION_ACTIVITY_RECOGNITION_REQUESTED))
    }

    companion object {
        const val ACTION_ACTIVITY_RECOGNITION_REQUESTED = "com.beltemex.action.ACTION_ACTIVITY_RECOGNITION_REQUESTED"

        fun createRequestPendingIntent(context: Context): PendingIntent {
            return PendingIntent.getService(context, 123564, Intent(context, RecognitionService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
