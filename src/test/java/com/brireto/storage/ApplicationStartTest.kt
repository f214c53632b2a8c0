/*
 * Robolectric tests of what the application class's onCreate sets up: the Realm configuration and
 * the notification channels, and, with automatic trips on, a request for activity recognition plus
 * watching the last stored geofence again. The second test stores its preferences, permission and
 * a first location fix before calling onCreate again, then moves the fix so the geofence fires.
 */
package com.brireto.storage

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.library.BriretoDetectionRequester
import com.brireto.server.API
import com.brireto.trip.LocalGeofence
import com.brireto.trip.LocalGeofenceStoreFromPrefs
import com.brireto.trip.service.AutoTripService
import com.brireto.trip.service.GeofenceTriggered
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the application class does when the app process starts. */
@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {
    /**
     * A ClassCastException follows if the test application is not a BriretoApplication.
     */
    private val app get() = Run.app as BriretoApplication

    @Test
    fun startConfiguresTheStoreAndCreatesTheNotificationChannels() {
        assertEquals("brireto.realm", File(BriretoApplication.getConfig(app).path).name)
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        val prefix = "com.brireto.notification.channel."
        // containsAll lets the app create further channels without failing the check.
        assertTrue(channels.containsAll(listOf(prefix + "debug", prefix + "upload", prefix + "voice", prefix + "tracking", app.getString(R.string.server_channel_id))))
    }

    @Test
    fun startWithAutoTripsOnAsksForActivityUpdatesAndWatchesTheLastGeofenceAgain() {
        // Permission, the enabled flag and the stored geofence are all set before onCreate, which
        // reads them on start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AutoTripService.setEnabled(app, true)
        LocalGeofenceStoreFromPrefs(PreferenceManager.getDefaultSharedPreferences(app), API.getInstance().gson)
                .addGeofence(LocalGeofence("last", LatLng(45.0, -75.0)))
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // The first fix is the geofence's own centre.
        locations.simulateLocation(fix(45.0, -75.0))
        var recognitionRequested = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { recognitionRequested = true }
        }, IntentFilter(BriretoDetectionRequester.ACTION_ACTIVITY_RECOGNITION_REQUESTED))

        // Robolectric has already run onCreate once when building the application, so it is called
        // again to start with the state set above.
        app.onCreate()
        Run.idle()
        // Moves the fix 0.01 degrees of latitude, roughly 1.1 km north; the app must then start
        // the GeofenceTriggered service.
        locations.simulateLocation(fix(45.01, -75.0))
        Run.idle()

        assertTrue(recognitionRequested)
        assertEquals(GeofenceTriggered::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    /**
     * Builds a GPS fix with 5 m accuracy, stamped with the current time.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }
}
