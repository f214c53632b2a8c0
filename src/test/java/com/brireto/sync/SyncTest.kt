/*
 * Runs the background sync service end to end against the test server and checks how local changes
 * are pushed and server rows pulled back. sync() starts the service as a user-started sync and
 * gathers every event it publishes. It returns after a success once syncing has stopped. Tests
 * then compare Realm with page 1 of trips from the API. Local rows start with negative ids, with
 * flags marking edits (1) or deletions (2). After a sync, each must be replaced by the server's
 * row with its positive id.
 */
package com.brireto.sync

import android.content.Intent
import android.net.Uri
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.deeplink.DeepLinkActivity
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.server.BriretoSession
import org.robolectric.Shadows.shadowOf
import com.brireto.Run
import com.brireto.library.LatLngList
import com.google.android.gms.maps.model.LatLng
import com.brireto.application.BriretoApplication
import com.brireto.dataproviders.localstorage.TripRealmStorage
import com.brireto.realm.Trip
import com.brireto.realm.User
import com.brireto.realm.Vehicle
import io.realm.Realm
import com.brireto.server.API
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.server.SyncEvent
import com.brireto.server.SyncManagerEvent
import com.brireto.server.SyncManagerProgressEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /** Runs the sync service as the app starts it, to its end after a success; returns the events it sent. */
    private fun sync(): List<SyncEvent> {
        // A copy-on-write list lets the waiting loop iterate while the subscription appends from
        // whatever thread emits.
        val events = CopyOnWriteArrayList<SyncEvent>()
        // Subscribed before the service starts, so the earliest events are caught too.
        val subscription = BriretoBackgroundSyncService.syncObservable.subscribe { events.add(it) }
        val intent = Intent(Run.app, BriretoBackgroundSyncService::class.java).putExtra(BriretoBackgroundSyncService.STARTED_BY_USER, true)
        val service = Robolectric.buildService(BriretoBackgroundSyncService::class.java, intent).create().startCommand(0, 1)
        // Both conditions are needed: the success event can arrive before the sync's later steps
        // end, and sSyncing clears only afterwards.
        Run.until(30) { events.any { it is SyncManagerEvent && it.status == SyncManagerEvent.Status.SUCCESS } && !BriretoBackgroundSyncService.sSyncing }
        // Destroying the service and disposing the subscription keep one sync's events out of the
        // next call.
        service.destroy()
        subscription.dispose()
        return events
    }

    /** A trip as TripAddView saves it, with a new (negative) id. */
    private fun newTrip(realm: Realm, description: String) = TripRealmStorage(realm).createOrUpdate(Trip.makeDefault(realm).also {
        it.description = description
        it.gps_points = LatLngList().apply { add(LatLng(45.50, -73.57)); add(LatLng(45.60, -73.70)) }.toCompressedString()
        it.distance = 12.5
    })

    @Test
    fun aNewTripIsPushedAndPulledBackWithItsServerId() {
        Run.newUser()
        val realm = BriretoApplication.getRealm(Run.app)
        val local = newTrip(realm, "Client visit")
        // A negative id marks a trip the server hasn't assigned yet.
        assertTrue(local.id < 0)

        val events = sync()
        assertTrue(events.none { it is SyncManagerEvent && it.status == SyncManagerEvent.Status.FAILURE })
        // The last progress event reports 1, so the service reached the end of its steps.
        assertEquals(1f, (events.last { it is SyncManagerProgressEvent } as SyncManagerProgressEvent).progress)

        val trips = realm.where(Trip::class.java).findAll()
        // Exactly one trip: the pushed local row was replaced by the server's row, not kept beside
        // it.
        assertEquals(1, trips.size)
        assertTrue(trips[0]!!.id > 0)
        assertEquals("Client visit", trips[0]!!.description)
        val onServer = API.getInstance().apiService.getTrips(User.tokenString(User.getCurrent(realm)), 1).execute().body()!!.getResults()
        assertEquals(listOf(trips[0]!!.id), onServer.map { it.id })
        realm.close()
    }

    @Test
    fun aNewTripWithNoPurposeOrBusinessReachesTheServerWithTheDefaults() {
        Run.newUser()
        val realm = BriretoApplication.getRealm(Run.app)
        val local = newTrip(realm, "Supplier run")
        realm.executeTransaction {
            // Clearing description and business inside a transaction leaves the stored trip with
            // neither.
            it.where(Trip::class.java).equalTo("id", local.id).findFirst()!!.apply { description = null; business_obj = null }
        }
        val defaultBusiness = User.getCurrent(realm).variables.default_business!!.id

        val events = sync()
        assertTrue(events.none { it is SyncManagerEvent && it.status == SyncManagerEvent.Status.FAILURE })
        val onServer = API.getInstance().apiService.getTrips(User.tokenString(User.getCurrent(realm)), 1).execute().body()!!.getResults()
        // The server's copy carries the text No location and the user's default business, so the
        // push filled in both.
        assertEquals(listOf("No location"), onServer.map { it.description })
        assertEquals(defaultBusiness, onServer[0].business_obj?.id)
        assertEquals(listOf(onServer[0].id), realm.where(Trip::class.java).findAll().map { it.id })
        realm.close()
    }

    @Test
    fun editedAndDeletedItemsReachTheServerAndANewVehicleWithATakenNameIsMatchedByName() {
        Run.newUser()
        val realm = BriretoApplication.getRealm(Run.app)
        newTrip(realm, "Kept")
        newTrip(realm, "Gone")
        sync()
        val token = User.tokenString(User.getCurrent(realm))
        // single() requires the account to hold exactly one vehicle after the first sync.
        val serverVehicle = API.getInstance().apiService.getVehicles(token).execute().body()!!.single()
        realm.executeTransaction {
            val kept = it.where(Trip::class.java).equalTo("description", "Kept").findFirst()!!
            kept.description = "Kept, edited"
            // A new local vehicle (id -1) named like the server's one; flags 1 marks Kept as
            // edited and flags 2 marks Gone as deleted.
            kept.vehicle_obj = it.copyToRealm(Vehicle().apply { id = -1; name = serverVehicle.name })
            kept.flags = 1
            it.where(Trip::class.java).equalTo("description", "Gone").findFirst()!!.flags = 2
        }

        sync()
        val onServer = API.getInstance().apiService.getTrips(token, 1).execute().body()!!.getResults()
        assertEquals(listOf("Kept, edited"), onServer.map { it.description })
        // The edited trip points at the existing server vehicle and Realm keeps only that vehicle,
        // so the new one was matched by name rather than created.
        assertEquals(serverVehicle.id, onServer[0].vehicle_obj!!.id)
        assertEquals(listOf(serverVehicle.id), realm.where(Vehicle::class.java).findAll().map { it.id })
        assertEquals(listOf(onServer[0].id), realm.where(Trip::class.java).findAll().map { it.id })
        realm.close()
    }

    @Test
    fun aJwtLinkLogsInAndTheFirstSyncFillsInTheUser() {
        val email = Run.newUser()
        val realm = BriretoApplication.getRealm(Run.app)
        val token = User.getCurrent(realm).token
        // The session is cleared while the token is kept, so the link has to log the user back in
        // by itself.
        BriretoSession.getInstance(Run.app).clearData()

        val link = Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://app.ledger-assist.example/?jwt=$token"))).setup().get()
        // The deep link hands over to the intro, which sends a logged-in user straight on to the
        // tabs.
        val intro = Robolectric.buildActivity(IntroCollectiveActivity::class.java, shadowOf(link).nextStartedActivity).setup().get()
        assertEquals(TabbedViewContainerActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)

        sync()
        // The email is checked only after the sync, which fills in the user that the link login
        // created.
        assertEquals(email, User.getCurrent(realm).email)
        realm.close()
    }
}
