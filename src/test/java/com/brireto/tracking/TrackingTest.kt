/*
 * Feeds simulated activity-recognition results and GPS fixes into the app's automatic trip
 * detection and manual tracking, then checks which services ran and what trips were stored. Every
 * event goes through pump(), which runs each service the app started in turn, so the returned
 * class list shows the path control took. Services other than IntentServices are kept in one map
 * and reused, one instance per class. drive() builds an automatic trip from a vehicle detection, a
 * run of fast fixes and one slow fix after a long gap. warmedUp() backdates the update request so
 * that fixes are not ignored. setUp gives every test a new user with fine location granted, and
 * tearDown destroys the kept services.
 */
package com.brireto.tracking

import android.Manifest
import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.autotriptest.ReplayTripActivity
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.debug.RealmCountService
import com.brireto.library.BriretoDetectionRequester
import com.brireto.library.LatLngList
import com.brireto.realm.Trip
import com.brireto.realm.TripUnclassified
import com.brireto.settings.NewSettingsView
import com.brireto.trip.TripFormVG
import com.brireto.trip.providers.CurrentTripProvider
import com.brireto.trip.service.AutoTripForegroundService
import com.brireto.trip.service.AutoTripService
import com.brireto.trip.service.BriretoLocationRequesterService
import com.brireto.trip.service.GeofenceTriggered
import com.brireto.trip.service.TripService
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.ui.AddTripSheet
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    /**
     * One instance per service class, created on its first start; tearDown destroys them all after
     * each test.
     */
    private val services = HashMap<Class<*>, Service>()

    @Before
    fun setUp() {
        Run.newUser()
        shadowOf(Run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() = services.values.forEach { it.onDestroy() }

    @Test
    fun aDriveOverAThirdOfAMileIsSavedUnclassifiedAndTheServiceStops() {
        drive(8)
        val trips = BriretoApplication.getRealm(Run.app).use { it.where(TripUnclassified::class.java).findAll().toList() }
        assertEquals(1, trips.size)
        // Eight fixes 0.001 degree of latitude apart span seven gaps of about 111 m, roughly 778 m
        // or 0.48 miles, which clears 0.3.
        assertTrue(trips[0].distance > 0.3)
        // Both ends received an address instead of the Unknown text.
        assertTrue(trips[0].startingAddress != "Unknown" && trips[0].endingAddress != "Unknown")
        // The foreground service stopped itself once the trip ended.
        assertTrue(shadowOf(services[AutoTripForegroundService::class.java]).isStoppedBySelf)
        // The fence set at the end point
        assertTrue(fix(37.01, -122.0, 5f, System.currentTimeMillis()).contains(GeofenceTriggered::class.java))
    }

    @Test
    fun aShortDriveSavesNothingAndTheServiceStops() {
        // Three fixes span only two gaps, about 222 m or 0.14 miles, and no trip is saved.
        drive(3)
        assertEquals(0L, BriretoApplication.getRealm(Run.app).use { it.where(TripUnclassified::class.java).count() })
        assertTrue(shadowOf(services[AutoTripForegroundService::class.java]).isStoppedBySelf)
    }

    @Test
    fun aPersonalVoiceClassificationSavesAPersonalTrip() {
        // Set before the drive so the trip that ends reads it; cleanUp follows the change, as in
        // warmedUp.
        CurrentTripProvider(Run.app, BriretoApplication.getConfig(Run.app)).run {
            voiceClassification = AudioTransferState.Classification.PERSONAL.ordinal
            cleanUp()
        }
        drive(8)
        val trip = BriretoApplication.getRealm(Run.app).use { it.copyFromRealm(it.where(Trip::class.java).findAll().single()) }
        // A personal classification stores a Trip directly, with the personal description, and no
        // unclassified row.
        assertTrue(trip.isPersonal)
        assertEquals(Run.app.getString(R.string.personal_description), trip.description)
        assertEquals(0L, BriretoApplication.getRealm(Run.app).use { it.where(TripUnclassified::class.java).count() })
    }

    @Test
    fun theForegroundServiceComesBackWhileAnAutoTripTracks() {
        AutoTripService.setEnabled(Run.app, true)
        BriretoDetectionRequester().requestActivityUpdates(Run.app)
        recognise(DetectedActivity.IN_VEHICLE, 80)
        warmedUp()
        fix(37.0, -122.0, 9f, System.currentTimeMillis())
        // Drops and destroys the foreground service as if the system had killed it mid-trip.
        services.remove(AutoTripForegroundService::class.java)!!.onDestroy()
        // The next pump, with no new fix, starts it again while the trip is still tracking.
        assertTrue(pump().contains(AutoTripForegroundService::class.java))
    }

    @Test
    fun onlyAVehicleAtTheSetConfidenceWithAutoTripsOnStartsUpdates() {
        BriretoDetectionRequester().requestActivityUpdates(Run.app)
        // With auto trips off, even a vehicle at confidence 90 starts no location updates.
        assertFalse(recognise(DetectedActivity.IN_VEHICLE, 90).contains(BriretoLocationRequesterService::class.java))
        AutoTripService.setEnabled(Run.app, true)
        // 39 is refused and 40 accepted, so 40 is the lowest confidence that starts updates.
        assertFalse(recognise(DetectedActivity.IN_VEHICLE, 39).contains(BriretoLocationRequesterService::class.java))
        assertTrue(recognise(DetectedActivity.IN_VEHICLE, 40).contains(BriretoLocationRequesterService::class.java))
    }

    @Test
    fun manualTrackingFromStartToASavedTrip() {
        val tabs = Robolectric.buildActivity(TabbedViewContainerActivity::class.java).setup().get()
        AddTripSheet().show(tabs.supportFragmentManager, "AddTripOptions")
        Run.idle()
        // The sheet's option is found by its visible text anywhere in the dialog's view tree.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.content).find(tabs.getString(R.string.start_mileage_tracking))!!.performClick()
        val screen = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(tabs).nextStartedActivity).setup().get()
        // A fix before tracking starts; the four points counted below show that it isn't kept in
        // the trip.
        fix(37.0, -122.0, 0f, System.currentTimeMillis())
        val track = screen.findViewById<Button>(R.id.add_trip_track)
        assertEquals(screen.getString(R.string.add_trip_start), track.text)
        track.performClick()
        // Starting asks the location requester service for updates.
        assertTrue(pump().contains(BriretoLocationRequesterService::class.java))
        // Each fix moves about 111 m north and has to be handed to TripService.
        for (i in 1..4) assertTrue(fix(37.0 + i * 0.001, -122.0, 9f, System.currentTimeMillis()).contains(TripService::class.java))
        var map: GoogleMap? = null
        // The map is read through its callback after pending work runs; its single line holds the
        // four tracked fixes.
        screen.findViewById<MapView>(R.id.add_trip_map).getMapAsync { map = it }
        Run.idle()
        assertEquals(4, map!!.polylines.single().points.size)

        screen.findViewById<View>(R.id.add_trip_end).performClick()
        // Ending opens BriretoVGActivity with the trip form on top of its stack.
        Run.until { shadowOf(screen).peekNextStartedActivity()?.component?.className == BriretoVGActivity::class.java.name }
        assertTrue(BriretoVGActivity.vgStack.stack.last() is TripFormVG)
        // The new trip is the only one with a negative, local id; copyFromRealm detaches it so it
        // can still be read after use() closes the Realm.
        val trip = BriretoApplication.getRealm(Run.app).use { it.copyFromRealm(it.where(Trip::class.java).lessThan("id", 0).findAll().single()) }
        assertEquals(4, Trip.getGpsPoints(trip).size)
        assertTrue(trip.starting_address.isNotBlank() && trip.ending_address.isNotBlank())
        assertFalse(TripService.isTracking(Run.app))
    }

    @Test
    fun manualTrackingIsRefusedWhileAutoTrackingIsOn() {
        AutoTripService.setEnabled(Run.app, true)
        val screen = Robolectric.buildActivity(ViewContainerActivity::class.java, Intent(Run.app, ViewContainerActivity::class.java)
                .putExtra("ViewContainerActivity_view_name", "com.brireto.trip.TripAddView")).setup().get()
        fix(37.0, -122.0, 0f, System.currentTimeMillis())
        val track = screen.findViewById<Button>(R.id.add_trip_track)
        assertEquals(screen.getString(R.string.add_trip_start), track.text)
        track.performClick()
        // Nothing starts: no service ran and TripService isn't tracking.
        assertTrue(pump().isEmpty())
        assertFalse(TripService.isTracking(Run.app))
    }

    @Test
    fun leavingTheGeofenceRestartsAutoUpdates() {
        fix(37.0, -122.0, 0f, System.currentTimeMillis())
        (Run.app as BriretoApplication).autoTripGeofence.addGeofenceAtLastKnownLocation(Run.app)
        // Lets the geofence request finish before fixes arrive.
        Run.idle()
        // About 56 m from the fence point: still inside, so nothing runs.
        assertTrue(fix(37.0005, -122.0, 1f, System.currentTimeMillis()).isEmpty())
        // About 222 m away: the exit starts GeofenceTriggered and location updates.
        val started = fix(37.002, -122.0, 5f, System.currentTimeMillis())
        assertTrue(started.containsAll(listOf(GeofenceTriggered::class.java, BriretoLocationRequesterService::class.java)))
        // The next fix, about 333 m out, then reaches AutoTripService.
        assertTrue(fix(37.003, -122.0, 5f, System.currentTimeMillis()).contains(AutoTripService::class.java))
    }

    @Test
    fun aReplayedTripRunsThroughTheAutomaticPipeline() {
        // Eight points 0.001 degree apart, one per replayed fix.
        val points = LatLngList().apply { for (i in 0 until 8) add(LatLng(37.0 + i * 0.001, -122.0)) }
        BriretoApplication.getRealm(Run.app).use {
            it.beginTransaction()
            it.copyToRealmOrUpdate(Trip().apply { id = 5; gps_points = points.toCompressedString(); starting_address = "Home" })
            it.commitTransaction()
        }
        val settings = Robolectric.buildActivity(ViewContainerActivity::class.java, Intent(Run.app, ViewContainerActivity::class.java)
                .putExtra("ViewContainerActivity_view_name", NewSettingsView::class.java.name)).setup().get()
        // Seven taps on the version name open the dialog that holds the replay entry.
        repeat(7) { settings.findViewById<View>(R.id.versionName).performClick() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.replayTrips).performClick()
        val replay = Robolectric.buildActivity(ReplayTripActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()

        replay.findViewById<View>(R.id.selectTrip).performClick()
        Run.idle()
        val list = replay.findViewById<RecyclerView>(R.id.tripList)
        // A RecyclerView creates child views only during layout, so it is measured and laid out by
        // hand before its first row is clicked.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        Run.idle()
        replay.findViewById<View>(R.id.replaySpeed).performClick()
        replay.findViewById<View>(R.id.speedFour).performClick()
        val button = replay.findViewById<Button>(R.id.replayTrip)
        button.performClick()
        var fixes = 0
        // Adds up AutoTripService runs across pumps until all eight points have been delivered.
        Run.until { fixes += pump().count { it == AutoTripService::class.java }; fixes == 8 }
        assertTrue(AutoTripService.isTracking(Run.app))

        // The same button stops the replay; the trip then ends and is saved unclassified.
        button.performClick()
        pump()
        assertEquals(1L, BriretoApplication.getRealm(Run.app).use { it.where(TripUnclassified::class.java).count() })
        assertTrue(shadowOf(services[AutoTripForegroundService::class.java]).isStoppedBySelf)
    }

    @Test
    fun realmCountServiceShowsTheOpenRealms() {
        Robolectric.buildService(RealmCountService::class.java).create().startCommand(0, 1).also { controller ->
            val manager = shadowOf(Run.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Only the title's ending is checked, so whatever count precedes it is accepted.
            Run.until { manager.getNotification(RealmCountService.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TITLE)?.endsWith("Realms are open in Brireto") == true }
            controller.destroy()
        }
    }

    /**
     * In a vehicle, then [points] fixes 111 m apart at 20 mph, 12 s apart, then a fix at walking
     * pace ten minutes after the last fast one.
     */
    private fun drive(points: Int) {
        AutoTripService.setEnabled(Run.app, true)
        BriretoDetectionRequester().requestActivityUpdates(Run.app)
        recognise(DetectedActivity.IN_VEHICLE, 80)
        val start = System.currentTimeMillis()
        fix(37.0, -122.0, 9f, start)
        // Fixes within 6 s of the request are ignored.
        assertFalse(AutoTripService.isTracking(Run.app))
        warmedUp()
        // 0.001 degree of latitude is about 111 m, and 111 m in 12 s is about 9.3 m/s, close to
        // the 9 m/s speed given, about 20 mph.
        for (i in 0 until points) fix(37.0 + i * 0.001, -122.0, 9f, start + i * 12_000)
        assertTrue(AutoTripService.isTracking(Run.app))
        // 1 m/s, arriving 601 000 ms after the last fast fix (ten minutes and one second), ends
        // the trip.
        fix(37.0 + points * 0.001, -122.0, 1f, start + (points - 1) * 12_000 + 601_000)
        assertFalse(AutoTripService.isTracking(Run.app))
    }

    /** As if the updates had been requested 6 s ago (the wall clock isn't the run's to move). */
    private fun warmedUp() = CurrentTripProvider(Run.app, BriretoApplication.getConfig(Run.app)).run {
        // Backdating by 6000 ms puts the request outside the ignored window, and the fixes drive()
        // sends afterwards are accepted.
        autoTripStart = System.currentTimeMillis() - 6000
        cleanUp()
    }

    private fun recognise(type: Int, confidence: Int): List<Class<*>> {
        // One detected activity with the given type and confidence, and 0 for both times; whatever
        // services this delivery makes the app start are run by pump().
        ActivityRecognitionClient.deliver(Run.app, ActivityRecognitionResult(listOf(DetectedActivity(type, confidence)), 0, 0))
        return pump()
    }

    /** A GPS fix, as the phone's receiver would give it; returns the services that ran. */
    private fun fix(lat: Double, lng: Double, speed: Float, time: Long): List<Class<*>> {
        // Accuracy is always 5; position, speed and time come from the caller.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.speed = speed
            accuracy = 5f
            this.time = time
        }
        // The shadow passes the location to the app's registered location listeners.
        shadowOf(Run.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        return pump()
    }

    /** Runs the services the app started, as the phone would; returns their classes. */
    @Suppress("UNCHECKED_CAST")
    private fun pump(): List<Class<*>> {
        val ran = ArrayList<Class<*>>()
        // Pending main-looper work runs first, so services started by the triggering event are
        // already queued.
        Run.idle()
        while (true) {
            // Intents are taken one at a time until none remain, including those started by
            // services run in this loop.
            val intent = shadowOf(Run.app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className)
            ran.add(type)
            // An IntentService is created, handles this one intent and is destroyed; any other
            // service keeps one instance in services and gets each start as onStartCommand with
            // start id 1.
            if (IntentService::class.java.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type as Class<IntentService>, intent).create().handleIntent().destroy()
            } else {
                services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create().get() }.onStartCommand(intent, 0, 1)
            }
            Run.idle()
        }
        // Classes in start order, one entry per start, so a class can appear more than once.
        return ran
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, otherwise
     * null.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is android.view.ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(text) }.firstOrNull()
        else -> null
    }
}
