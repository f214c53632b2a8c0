/*
 * Reacts to a geofence event by starting automatic trip tracking when none is already running. It
 * returns early on a null intent or while AutoTripService reports tracking. Otherwise it posts two
 * debug notifications and asks BriretoLocationRequesterService for auto-trip location updates. On
 * API 26 and above it also starts AutoTripForegroundService as a foreground service.
 */
package com.brireto.trip.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brireto.application.BriretoApplication
import java.util.Random
import java.util.UUID

class GeofenceTriggered: IntentService("Exit Geofence Service")
{
    override fun onHandleIntent(workIntent: Intent?)
    {
        workIntent ?: return
        val context = this

        if (AutoTripService.isTracking(context))
        {
            return
        }

        // A Random seeded from the clock yields an ID in 0..32766.
        val notificationID = Random(System.currentTimeMillis()).nextInt(Short.MAX_VALUE.toInt())

        BriretoApplication.debugNotification(context, "Geofence", "Broke geofence", UUID.randomUUID().hashCode())
        BriretoApplication.debugNotification(context, "Start Auto Trip", "Requesting start auto trip", notificationID)

        val serviceIntent = Intent(context, BriretoLocationRequesterService::class.java)
        serviceIntent.action = "com.brireto.REQUEST_AUTO_UPDATES"
        startService(serviceIntent)

        val autoTripForegroundService = Intent(context, AutoTripForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(autoTripForegroundService)
        }
    }
}
