/*
 * Restarts the auto-trip foreground service after a broadcast if the stored current trip is still
 * tracking. The intent itself is not read; only a non-null context is needed.
 */
package com.brireto.trip.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brireto.application.BriretoApplication
import com.brireto.trip.providers.CurrentTripProvider
import java.util.UUID

class RestartServiceReceiver : BroadcastReceiver()
{
    companion object
    {
        const val ACTION_RESTART = "com.brireto.action.RESTART_AUTO_TRIP_FOREGROUND"
    }

    override fun onReceive(context: Context?, intent: Intent?)
    {
        if(context == null)
        {
            return
        }

        val config = BriretoApplication.getConfig(context)
        val currentTrip = CurrentTripProvider(context, config)

        // A CurrentTripProvider is created per broadcast, and cleanUp runs afterward whether or
        // not tracking is active.
        if(currentTrip.isTracking())
        {
            BriretoApplication.debugNotification("Still Tracking", "Auto trip still tracking, restart AutoTripForegroundService", UUID.randomUUID().hashCode())

            startAutoTripForeground(context)
        }

        currentTrip.cleanUp()
    }

    /**
     * Builds an explicit intent for AutoTripForegroundService and starts it with the call matching
     * the device's API level.
     */
    private fun startAutoTripForeground(context: Context)
    {
        val autoTripForegroundService = Intent(context, AutoTripForegroundService::class.java)

        // Below Android O the service is started as a plain service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(autoTripForegroundService)
        }
        else
        {
            context.startService(autoTripForegroundService)
        }
    }
}
