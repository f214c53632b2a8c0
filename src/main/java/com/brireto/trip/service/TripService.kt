/*
 * Receives location updates for manual trips, appends each one to the stored current trip and
 * republishes it to in-process observers. Its companion also offers a manual-trip check and an
 * approximate distance helper.
 */
package com.brireto.trip.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Location
import com.brireto.application.BriretoApplication
import com.brireto.trip.providers.CurrentTripProvider
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class TripService : IntentService("TripService")
{
    companion object
    {
        // Emissions happen on the IntentService worker thread, and as a PublishSubject it delivers
        // to subscribers only the locations appended after they subscribe.
        private val tripUpdateEventSubj = PublishSubject.create<ManualTripUpdateEvent>()
        val tripUpdateEventObservable: Observable<ManualTripUpdateEvent> = tripUpdateEventSubj

        /**
         * Check if a manual trip is being tracked.
         */
        fun isTracking(context: Context): Boolean
        {
            val config = BriretoApplication.getConfig(context)
            val trip = CurrentTripProvider(context, config)

            // The finally block releases the provider after the return value is computed,
            // including when a call throws.
            try
            {
                return (trip.isTracking() && trip.isManual())
            }
            finally
            {
                trip.cleanUp()
            }
        }

        @JvmStatic
        fun getKmBetweenLocations(loc1: Location, loc2: Location): Double
        {
            val earthRadiusKm = 6371   // km: This is the radius of the earth

            var lat1 = degToRad(loc1.latitude)
            var lon1 = degToRad(loc1.longitude)
            var lat2 = degToRad(loc2.latitude)
            var lon2 = degToRad(loc2.longitude)

            // Uses an equirectangular approximation: the longitude difference is scaled by the
            // cosine of the mean latitude, then Pythagoras gives the angle in radians. Example:
            // two points 1° apart in latitude at equal longitude give y ≈ 0.017453 rad, about
            // 111.19 km.
            val x = (lon2 - lon1) * Math.cos((lat1 + lat2) / 2)
            val y = lat2 - lat1

            return Math.sqrt(x * x + y * y) * earthRadiusKm
        }

        private fun degToRad(deg: Double): Double
        {
            return deg * Math.PI / 180
        }
    }

    override fun onHandleIntent(intent: Intent?)
    {
        if(intent == null)
        {
            return
        }

        if(!intent.hasExtra("com.google.android.location.LOCATION"))
        {
            return
        }

        val locationData = intent.getParcelableExtra<Location>("com.google.android.location.LOCATION") ?: return
        handleLocationUpdate(locationData)
    }

    private fun handleLocationUpdate(location: Location?)
    {
        location ?: return

        val config = BriretoApplication.getConfig(this)
        val provider = CurrentTripProvider(this, config)

        try
        {
            // The event is emitted only after appendLocation returns; if it throws, no event is
            // sent but cleanUp still runs.
            provider.appendLocation(location)
            tripUpdateEventSubj.onNext(ManualTripUpdateEvent(location))
        }
        finally
        {
            provider.cleanUp()
        }
    }
}
