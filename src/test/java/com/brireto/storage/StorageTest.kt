/*
 * Exercises the realm storage classes and the model helpers they rely on: filtering and copying of
 * expenses, merging a server pull into Realm, counting visits to favorite locations, and route
 * distance. Rows are seeded either through a storage's createOrUpdate or inside
 * executeTransaction. Each test then checks the stored result through the storage or a Realm
 * query. The flags field drives filtering: rows with 2 are left out of item lists, and rows with 1
 * are the ones still to be sent.
 */
package com.brireto.storage

import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.dataproviders.localstorage.ExpenseRealmStorage
import com.brireto.dataproviders.localstorage.FavoriteLocationRealmStorage
import com.brireto.dataproviders.localstorage.TripRealmStorage
import com.brireto.dataproviders.localstorage.TripUnclassifiedRealmStorage
import com.brireto.library.LatLngList
import com.brireto.realm.Business
import com.brireto.realm.Expense
import com.brireto.realm.FavoriteLocation
import com.brireto.realm.Trip
import com.brireto.realm.TripUnclassified
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.server.FavoriteLocationSyncManager
import com.google.android.gms.maps.model.LatLng
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The app's own storage classes over the Realm stand-in. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private lateinit var realm: Realm

    @Before
    fun open() {
        realm = BriretoApplication.getRealm(Run.app)
    }

    @After
    fun close() = realm.close()

    @Test
    fun expenseStorageHandsOutCopiesAndLeavesOutDeletedRows() {
        val storage = ExpenseRealmStorage(realm)
        // A test observer subscribed before any write, so it receives every list the storage
        // emits.
        val changes = storage.itemsObservable.test()
        val lunch = storage.createOrUpdate(Expense().apply { id = 5; description = "Lunch"; total = 12.5 })
        // Flags 2 keeps this row out of items and count; flags 1 on the next row keeps it listed
        // and makes it the only entry in dirtyItems.
        storage.createOrUpdate(Expense().apply { id = 6; description = "Gone"; flags = 2 })
        storage.createOrUpdate(Expense().apply { id = 7; description = "Unsent"; flags = 1 })

        assertEquals(listOf(5L, 7L), storage.items.map { it.id })
        assertEquals(2L, storage.count())
        assertEquals(listOf(7L), storage.dirtyItems.map { it.id })
        // Changing the returned object leaves the stored row as it was, so createOrUpdate hands
        // back a detached copy.
        lunch.description = "Changed"
        assertEquals("Lunch", storage.getItem(5L).description)
        // The observer's latest list must show the same two ids, with the deleted row left out.
        Run.until { changes.values().lastOrNull()?.map { it.id } == listOf(5L, 7L) }

        // removeItem takes the id; afterwards getItem returns null and count drops from 2 to 1.
        storage.removeItem(5)
        assertNull(storage.getItem(5L))
        assertEquals(1L, storage.count())
    }

    @Test
    fun aPullStoresTheServersRowsAndDropsStaleOnesButNotUnsentOnes() {
        Run.newUser()
        // Closed has a positive id the server doesn't return; Offline has a local negative id and
        // flags 1.
        realm.executeTransaction {
            it.copyToRealmOrUpdate(Business().apply { id = 9000; name = "Closed" })
            it.copyToRealmOrUpdate(Business().apply { id = -1; name = "Offline"; flags = 1 })
        }
        val pull = API.getInstance().apiService.getUserData(User.tokenString(User.getCurrent(realm))).execute().body()!!
        // The smart matches are emptied before saving, so that part of the pull stores nothing.
        pull.setSmartMatches(emptyList())
        pull.saveToRealm(realm, (Run.app as BriretoApplication).voiceDebugLog)

        // Closed is dropped as a stale server row, Offline survives because it is unsent, and My
        // Business comes from the server.
        assertEquals(listOf("My Business", "Offline"), realm.where(Business::class.java).findAll().sort("name").map { it.name })
        assertEquals("My Business", User.getCurrent(realm).variables.default_business.name)
    }

    @Test
    fun syncCountsVisitsOfNearbyPlacesAndPrunesOldOnes() {
        val points = LatLngList().apply { add(LatLng(45.0, -75.0)); add(LatLng(45.1, -75.0)) }
        realm.executeTransaction {
            // Two trips dated now, each from Home to Office, sharing the same two points.
            for (id in 1L..2L) it.copyToRealmOrUpdate(Trip().apply {
                this.id = id; distance = 7.0; gps_points = points.toCompressedString(); starting_address = "Home"; ending_address = "Office"
                Trip.setDate(this, Date())
            })
        }
        val storage = FavoriteLocationRealmStorage(realm)
        // Old is a plain address with no visits and no favorite mark; Gym is marked favorite.
        storage.createOrUpdate(FavoriteLocation().apply { address = "Old"; latitude = 40.0; longitude = -70.0 })
        storage.createOrUpdate(FavoriteLocation().apply { name = "Gym"; isFavorite = true; latitude = 41.0; longitude = -70.0 })
        val service = Robolectric.buildService(BriretoBackgroundSyncService::class.java).create().get()
        // The manager does its counting while it is constructed; the instance itself isn't kept.
        FavoriteLocationSyncManager(storage, API.getInstance().apiService, "jwt none", service, TripRealmStorage(realm), TripUnclassifiedRealmStorage(realm))

        // Home and Office each count both trips, Gym stays at 0 as a favorite, and Old has been
        // pruned.
        assertEquals(listOf("Gym" to 0L, "Home" to 2L, "Office" to 2L), storage.items.map { (it.name ?: it.address) to it.count })
        // 0.0005 degrees of latitude is about 56 m, so this fix is counted against the existing
        // Home place rather than adding a new one, taking its count from 2 to 3.
        FavoriteLocationSyncManager.addItem(storage, LatLng(45.0005, -75.0), "Home, again")
        assertEquals(3L, storage.getNearby(LatLng(45.0, -75.0), 100)!!.count)
    }

    @Test
    fun routeDistanceOfAStoredTripIsInMiles() {
        val route = LatLngList().apply { add(LatLng(45.0, -75.0)); add(LatLng(45.1, -75.0)); add(LatLng(45.1, -74.9)) }
        // North by 0.1 degree, then east by 0.1 degree at latitude 45.1, where a degree of
        // longitude is shorter; 18.97 km divided by 1.609 gives the 11.79 miles expected.
        val trip = TripUnclassified().apply { id = -1; TripUnclassified.setGpsPoints(this, route) }
        // 11.12 km north, then 7.85 km east: 18.97 km.
        assertEquals(11.79, TripUnclassified.getGpsPoints(trip).distance, 0.01)
        // A list with no points has zero distance and yields no first and last points.
        assertEquals(0.0, LatLngList("").distance, 0.0)
        assertNull(LatLngList.getFirstAndLastPoints(LatLngList().toCompressedString()))
    }
}
