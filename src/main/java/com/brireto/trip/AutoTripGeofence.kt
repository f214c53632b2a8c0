/*
 * Keeps one active exit geofence around a position and records it in a local store, so positions
 * already inside it cost no new request. A position comes either from the fused provider's last
 * location or from a caller. addGeofence checks the stored fence, clears it, asks the geofencing
 * client for a new 85-meter circle and stores the new key with its center. Every request targets
 * the GeofenceTriggered service through one shared pending intent and expires after a day.
 */
package com.brireto.trip

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build

import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.brireto.application.BriretoApplication
import com.brireto.trip.service.GeofenceTriggered

import java.util.UUID

class AutoTripGeofence constructor(
        private val geoFencingClient: GeofencingClient,
        private val localGeofenceStore: LocalGeofenceStore
) {
    /**
     * Expiry is built in steps: 1 day → 24 hours → 1,440 minutes → 86,400,000 ms.
     */
    private val expireDays = 1
    private val expireHours = expireDays * 24
    private val expireMinutes = expireHours * 60
    /**
     * Multiplying by 1000L turns the Int minutes into a Long, the type setExpirationDuration
     * takes.
     */
    private val expireMilliseconds = expireMinutes * 60 * 1000L

    /**
     * Reads the last known location asynchronously, and only when fine location is granted. The
     * callback holds the application context rather than the caller's. A null location, meaning
     * none is cached, ends the call quietly.
     */
    @SuppressLint("MissingPermission")
    fun addGeofenceAtLastKnownLocation(context: Context) {
        val ctx = context.applicationContext
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(ctx)
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.lastLocation.addOnSuccessListener { location: Location? ->
                location?.let {
                    addGeofence(LatLng(location.latitude, location.longitude), ctx)
                }
            }
        }
    }

    /**
     * Returns early when the stored active fence already contains the point. Otherwise it replaces
     * the stored entry with a newly requested fence keyed by a fresh UUID. The removal here acts
     * on the local store only.
     */
    fun addGeofence(latLng: LatLng, context: Context) {
        // The == true test treats a missing active fence (null) as not containing the point.
        if (localGeofenceStore.getActiveGeofence()?.contains(latLng) == true)
            return
        localGeofenceStore.removeActiveGeofence()
        val newGeofenceKey = requestGeofence(latLng, context)
        localGeofenceStore.addGeofence(LocalGeofence(newGeofenceKey, latLng))
    }

    /**
     * Builds the fence and the request, posts a debug notification with a random id, and registers
     * through a version-specific path. It returns the new key even when the M+ permission check
     * stops the registration.
     */
    private fun requestGeofence(latLng: LatLng, context: Context): String {
        val key = createGeofenceKey()

        val geofence = createGeofence(key, latLng)
        BriretoApplication.debugNotification(context, "Geofence", "REQUESTING GEOFENCE FOR ${latLng.latitude}, ${latLng.longitude}", UUID.randomUUID().hashCode())
        val geofencingRequest = createGeofenceRequest(geofence)
        val intent = Intent(context, GeofenceTriggered::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request, so
        // all fences deliver to the GeofenceTriggered service.
        val pendingIntent = PendingIntent.getService(context, 0, intent, FLAG_UPDATE_CURRENT)
        // From Android M, location permission is granted at runtime and must be checked. Earlier
        // versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestGeofenceM(context, geofencingRequest, pendingIntent)
        } else {
            requestGeofence(geofencingRequest, pendingIntent)
        }

        return key
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestGeofenceM(context: Context, geofenceRequest: GeofencingRequest, pendingIntent: PendingIntent) {
        // Without the permission the request is dropped without any signal to the caller.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            geoFencingClient.addGeofences(geofenceRequest, pendingIntent)
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestGeofence(geofenceRequest: GeofencingRequest, pendingIntent: PendingIntent) {
       geoFencingClient.addGeofences(geofenceRequest, pendingIntent)
    }

    /**
     * Creates a circle of 85 meters around the point that reports only exits and expires after one
     * day. The key becomes the request id the system reports back on a trigger.
     */
    private fun createGeofence(key: String, latLng: LatLng): Geofence {
        return Geofence.Builder()
                .setRequestId(key)
                .setCircularRegion(latLng.latitude, latLng.longitude, 85f)
                .setExpirationDuration(expireMilliseconds)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
    }

    private fun createGeofenceRequest(geofence: Geofence): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
        builder.addGeofences(listOf(geofence))
        return builder.build()
    }

    /**
     * A random UUID string gives each request a distinct id.
     */
    private fun createGeofenceKey(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Registers a new fence at the stored center with the client, leaving the store unchanged, so
     * the store keeps its earlier key. Does nothing when no fence is stored.
     */
    fun reRegisterActiveGeofence(context: Context) {
        localGeofenceStore.getActiveGeofence()?.let {
            requestGeofence(it.centerLocation, context)
        }
    }

    /**
     * Only the local store is updated here.
     */
    fun removeGeofence() {
        localGeofenceStore.removeActiveGeofence()
    }

}
