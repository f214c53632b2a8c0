/*
 * Keeps a local list of locations and how often they are used: it first pulls the server's
 * favorite locations into storage, then takes the start and end points of classified and
 * unclassified trips newer than a saved timestamp and feeds each to addItem. The timestamp lives
 * in the default shared preferences under KEY_LAST_ANALYZE and is shared between runs, so each run
 * only looks at trips since the previous one started. addItem either raises the count of a stored
 * location near the point or stores a new non-favorite one. After the trips, storage is given the
 * two-week span for clearOld and the results are logged.
 */
package com.brireto.server

import android.preference.PreferenceManager
import android.text.format.DateUtils
import android.util.Log
import com.github.davidmoten.geo.GeoHash
import com.github.davidmoten.geo.LatLong
import com.google.android.gms.maps.model.LatLng
import com.brireto.dataproviders.localstorage.FavoriteLocationRealmStorage
import com.brireto.dataproviders.localstorage.TripRealmStorage
import com.brireto.dataproviders.localstorage.TripUnclassifiedRealmStorage
import com.brireto.library.LatLngList
import com.brireto.realm.FavoriteLocation
import com.brireto.realm.isCommon
import com.brireto.realm.toDebugString
import java.text.DateFormat
import java.util.Date

/**
 * Merges trips (both classified and unclassified) with FavoriteLocations to create list of locations
 * with usages. Based on this list we know locations that probably need to be in favorite list.
 */
object FavoriteLocationSyncManager {

    /**
     * Preference key holding the epoch-millisecond time of the last analysis run.
     */
    const val KEY_LAST_ANALYZE = "com.brireto.favoritelocation.latest_trip"
    /**
     * Fourteen days in milliseconds: 86,400,000 × 14 = 1,209,600,000, handed to clearOld.
     */
    const val TWO_WEEKS = DateUtils.DAY_IN_MILLIS * 14

    /**
     * Being an operator invoke, the object is called like a function with its six dependencies.
     */
    operator fun invoke(
            storage: FavoriteLocationRealmStorage,
            api: BriretoApiService,
            jwtToken: String,
            context: BriretoBackgroundSyncService,
            tripStorage: TripRealmStorage,
            unclassifiedTripStorage: TripUnclassifiedRealmStorage
    ) {
        // API
        try {
            // Any failure here, including a null body, is caught below, so the local trip analysis
            // still runs without server data.
            val call = api.getFavoriteLocations(jwtToken)
            val response = call.execute()
            if (response.isSuccessful) {
                val favoriteLocations = response.body()!!
                for (fl in favoriteLocations) {
                    fl.isFavorite = true
                    // Server favorites are marked favorite and get an 8-character geohash so they
                    // sit alongside locally created ones.
                    fl.geohash = GeoHash.encodeHash(fl.latitude, fl.longitude, 8)
                }
                storage.addItems(response.body())
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        // Local
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Defaults to 0 when no run has been stored yet.
        val latestTripTs = defaultSharedPreferences.getLong(KEY_LAST_ANALYZE, 0)
        var tripRealm = tripStorage.getItemsNewerThan(latestTripTs)
        var tripUnclassifiedRealm = unclassifiedTripStorage.getItemsNewerThan(latestTripTs)

        Log.d(
                "FavoriteLocationSM",
                "Analyzing " + tripRealm.size + " trips from after " + DateFormat.getDateTimeInstance()
                        .format(Date(latestTripTs)) + "..."
        )
        Log.d(
                "FavoriteLocationSM",
                "Analyzing " + tripUnclassifiedRealm.size + " unclassified trips from after " + DateFormat.getDateTimeInstance()
                        .format(Date(latestTripTs)) + "..."
        )

        // Saved before the trips are processed, so the next run starts from this run's start time,
        // not from the newest trip seen.
        defaultSharedPreferences.edit().putLong(KEY_LAST_ANALYZE, System.currentTimeMillis()).apply()
        for (trip in tripRealm) {
            val latLngList = LatLngList(trip.gps_points)
            // A trip needs at least two points so that first and last can stand for distinct start
            // and end locations.
            if (latLngList.size < 2)
                continue
            val fromLoc = latLngList.first()
            addItem(storage, fromLoc, trip.starting_address!!)
            val toLoc = latLngList.last()
            addItem(storage, toLoc, trip.ending_address!!)
        }

        // Same handling as classified trips, but this storage returns nullable collections and
        // elements, and its address fields have other names.
        for (trip in tripUnclassifiedRealm!!) {
            val latLngList = LatLngList(trip!!.gps_points)
            if (latLngList.size < 2)
                continue
            val fromLoc = latLngList.first()
            addItem(storage, fromLoc, trip.startingAddress!!)
            val toLoc = latLngList.last()
            addItem(storage, toLoc, trip.endingAddress!!)
        }

        // Runs after all counts are updated, so locations touched in this run carry the current
        // lastUsage.
        storage.clearOld(TWO_WEEKS)

        // Debug tools
        var favLoc = storage.getItems()
        // Debug output only: common locations not yet marked favorite, newest usage first, then
        // every stored location.
        Log.d(
                "FavoriteLocationSM", "Common new locations: " + favLoc!!.filter { it.isCommon() && !it.isFavorite }
                .sortedByDescending { it.lastUsage }
                .size + ": \n" + favLoc.filter { it.isCommon() && !it.isFavorite }.sortedByDescending { it.lastUsage }
                .joinToString("\n") { it.toDebugString() }
        )
        Log.d("FavoriteLocationSM", "All locations: " + favLoc.size + ": \n" + favLoc.joinToString("\n") { it.toDebugString() })
    }

    /**
     * Looks up a stored location within 300 of the point; if one exists its count goes up by one
     * and lastUsage is reset, keeping its old address and ignoring latLngName. Otherwise a new
     * non-favorite entry with count 1 is stored. Example: two trips ending within 300 of each
     * other give one entry with count 2.
     */
    fun addItem(storage: FavoriteLocationRealmStorage, latLng: LatLng, latLngName: String) {
        val nearby = storage.getNearby(latLng, 300)
        if (nearby != null) {
            nearby.count = nearby.count + 1
            nearby.lastUsage = System.currentTimeMillis()
            storage.createOrUpdate(nearby)
        } else {
            val fl = FavoriteLocation()
            fl.address = latLngName
            fl.id = 0
            fl.isFavorite = false
            fl.count = 1
            fl.latitude = latLng.latitude
            fl.longitude = latLng.longitude
            fl.geohash = GeoHash.encodeHash(LatLong(latLng.latitude, latLng.longitude), 8)
            fl.lastUsage = System.currentTimeMillis()
            storage.createOrUpdate(fl)
        }
    }


}
