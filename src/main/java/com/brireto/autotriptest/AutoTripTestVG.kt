/*
 * Replays a recorded trip on a screen. The user picks a trip on a pushed selection screen. The
 * replay button then starts a foreground service and plays the trip's points through
 * TripPlaybackObservable at the chosen speed. Each point is sent to AutoTripService and added to a
 * growing path drawn on an embedded map. The fields trip, speed, locations, polyline and
 * stopMockObs are shared by all the click handlers. The map arrives asynchronously, and the replay
 * uses whatever map reference exists at the moment of the click.
 */
package com.brireto.autotriptest

import android.content.Intent
import android.location.Location
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.snackbar.Snackbar
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.setTextResource
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.autotriptest.TripPlaybackObservable.PlayBackSpeed
import com.brireto.autotriptest.TripPlaybackObservable.PlayBackSpeed.*
import com.brireto.library.LatLngList
import com.brireto.library.Logging
import com.brireto.realm.Trip
import com.brireto.server.BriretoSession
import com.brireto.trip.providers.CurrentTripProvider
import com.brireto.trip.service.AutoTripForegroundService
import com.brireto.trip.service.AutoTripService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.auto_trip_test.view.*

class AutoTripTestVG(
    val stack: ObservableStack<ViewGenerator>
) : ViewGenerator() {

    // Looked up only when still null, so it is reused by later generate calls on the same
    // instance.
    private var session: BriretoSession? = null
    var trip: Trip? = null
    // Holds the canceller returned by startTrip; passing true disposes the running playback
    // subscription.
    var stopMockObs: ((Boolean) -> Unit)? = null
    var speed: TripPlaybackObservable.PlayBackSpeed = NORMAL
    // Accumulates every replayed point in order; it is emptied when a new trip is selected and
    // when playback stops.
    var locations : LatLngList = LatLngList()
    // The single path currently drawn; each new point removes it and replaces it.
    var polyline: Polyline? = null


    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.auto_trip_test, null)
        val mFusedLocationClient = FusedLocationProviderClient(view.context.applicationContext)

        // Set only when the map is ready and a trip was already selected at that time. A replay
        // started while it is still null sends locations but draws nothing and never moves the
        // camera.
        var mapSelected: GoogleMap? = null

        if (session == null) {
            session = BriretoSession.getInstance(view.context)
        }

        // Clears the old path first so a newly chosen trip starts from an empty map; the callback
        // stores the trip and pops the selection screen.
        view.selectTrip.setOnClickListener {
            locations.clear()
            clearPolyline()
            stack.push(
                TripTestSelectTrip(stack) {
                    trip = it
                    stack.pop()
                }
            )
        }

        val mockTripColor = ContextCompat.getColor(view.context, R.color.briretoDarkBlue)

        view.replayTrip.setOnClickListener {
            if (trip != null) {
                val tripButton = it as Button
                // The button's label doubles as the play state: the replay_trip text means idle,
                // any other text means a replay is running.
                if (tripButton.text == view.resources.getString(R.string.replay_trip)){
                    stopMockObs = startTrip(view, dependency, tripButton, mapSelected, mockTripColor)
                } else {
                    stopTrip(view, tripButton, stopMockObs)
                }
            } else {
                Snackbar.make(view, "You must select a trip", Snackbar.LENGTH_LONG).show()
            }
        }

        // Initialize the map view
        view.mapView.onCreate(null)
        // Only acts while the selector is hidden, so repeated taps do not restart its fade-in.
        view.replaySpeed.setOnClickListener {
            if (view.speedSelector.visibility == View.GONE) {
                showSpeedSelector(view.speedSelector)
            }
        }

        val speedSelected: (View) -> Unit = { clicked -> speedSelected(view, clicked) }

        view.speedOne.setOnClickListener(speedSelected)
        view.speedTwo.setOnClickListener(speedSelected)
        view.speedThree.setOnClickListener(speedSelected)
        view.speedFour.setOnClickListener(speedSelected)

        updateTripInfo(view)

        updateSpeedText(view.speedSetting)

        // Deferred with post so the map lifecycle starts after the view is laid out; the teardown
        // is bound to view removal so the MapView is paused, stopped and destroyed exactly when
        // the screen goes away.
        view.post {
            view.mapView.onStart()
            view.mapView.onResume()
            Disposables.fromAction {
                view.mapView.onPause()
                view.mapView.onStop()
                view.mapView.onDestroy()
            }.until(view.removed)
            updateMap(view, { mapSelected = it })
        }

        return view
    }

    // Sends the finish request before disposing the playback, then resets the label so the next
    // tap starts a new replay, and drops the drawn path and collected points.
    fun stopTrip(view: View, tripButton: Button, stopMockTripObs: ((Boolean) -> Unit)?) {
        stopTripReplay(view)
        stopMockTripObs?.invoke(true)
        tripButton.setTextResource(R.string.replay_trip)
        clearPolyline()
        locations.clear()
    }

    // The speed is read here, so a speed chosen mid-replay only affects the next replay.
    fun startTrip(view: View, access: ActivityAccess, tripButton: Button, map: GoogleMap?, lineColor: Int): (Boolean) -> Unit {
        startTripForegroundService(view, access)

        tripButton.setTextResource(R.string.stop_trip)

        return playBackTrip(view, speed) {
            locations.add(it)
            updateTrip(locations, map, lineColor)
        }
    }

    // Unknown ids fall back to NORMAL. After fading out, the selector is hidden and the label is
    // refreshed.
    fun speedSelected(view: View, clicked: View) {
        val selectedSpeed: TripPlaybackObservable.PlayBackSpeed = when(clicked.id){
            R.id.speedOne -> NORMAL
            R.id.speedTwo -> TWO_TIMES
            R.id.speedThree -> FOUR_TIMES
            R.id.speedFour -> EIGHT_TIMES
            else -> NORMAL
        }
        speed = selectedSpeed
        // The listener hides the view once the fade completes and then removes itself, so later
        // animations on the selector do not re-trigger it.
        view.speedSelector.animate().alpha(0f).setUpdateListener {
            if (it.animatedFraction >= 1f){
                view.speedSelector.visibility = View.GONE
                view.speedSelector.animate().setUpdateListener(null)
            }
        }.start()

        updateSpeedText(view.speedSetting)
    }


    private fun updateSpeedText(view: TextView) {
        val changeSpeedTextId: Int = when (speed) {
            NORMAL -> R.string.one_times
            TWO_TIMES -> R.string.two_times
            FOUR_TIMES -> R.string.four_times
            EIGHT_TIMES -> R.string.eight_times
        }
        view.setTextResource(changeSpeedTextId)
    }

    fun showSpeedSelector(speedSelector: LinearLayout) {
        speedSelector.alpha = 0f
        speedSelector.visibility = View.VISIBLE
        speedSelector.animate().alpha(1f).start()
    }

    // Redraws the whole path on each point. With 50 collected points, the 51st point removes the
    // old line and adds one with all 51. A null map leaves polyline null and moves no camera.
    private fun updateTrip(locations: LatLngList, map: GoogleMap?, lineColor: Int) {
        clearPolyline()
        if (locations.size > 0) {
            println("REPLAY update polyline")
            // create an object to define specifications of the polyline to be added
            val polylineMapObj = PolylineOptions()
            polylineMapObj.color(lineColor)
            polylineMapObj.addAll(locations)
            println("REPLAY MAP: $map")
            // add a new polyline to the map
            polyline = map?.addPolyline(polylineMapObj)
            // center the map camera on the last point of the polyline
            map?.animateCamera(CameraUpdateFactory.newLatLng(locations.last()))
        }
    }

    // Precondition: trip must be set, otherwise this throws; the click handler checks this first.
    // Points are produced on the computation scheduler and handled on the main thread. The
    // subscription also ends when the view is removed. The returned function disposes it only for
    // true; false does nothing.
    private fun playBackTrip(view: View, speed: PlayBackSpeed, updateMap: (LatLng) -> Unit): (Boolean) -> Unit {
        val selectedTrip = this.trip ?: throw NullPointerException()
        val disposable =
            Observable.create(TripPlaybackObservable(selectedTrip, speed))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())

        setupCurrentTrip(view)
        val disposableMock = disposable.subscribe {
            sendLocationToTripService(view, it)
            updateMap(it)
        }.until(view.removed)

        return {
            if (it) disposableMock.dispose()
        }
    }

    // Marks the auto trip as having started 6000 ms before now, then runs cleanUp before any
    // location is sent.
    private fun setupCurrentTrip(view: View) {
        CurrentTripProvider(view.context, BriretoApplication.getConfig(view.context)).apply {
            setAutoTripStart(System.currentTimeMillis() - 6000)
            cleanUp()
        }
    }

    // Each point becomes a single-location LocationResult with a fixed speed and accuracy and the
    // current time. It is delivered to AutoTripService through a startService intent under the
    // location-result extra key.
    private fun sendLocationToTripService(view: View, latLng: LatLng) {
        val location = Location("GPS").apply {
            latitude = latLng.latitude
            longitude = latLng.longitude
            speed = 8.9408f // 20 mph in m/s
            accuracy = 10f
            time = System.currentTimeMillis()
        }

        val locationResult = LocationResult.create(mutableListOf(location))
        val i = Intent(view.context, AutoTripService::class.java)
        i.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", locationResult)
        view.context.startService(i)
    }

    fun clearPolyline() {
        polyline?.remove()
    }

    // Stopping is requested through the FINISH_TRACKING action on AutoTripService rather than by
    // stopping the service directly.
    private fun stopTripReplay(view: View) {
        val i = Intent(view.context, AutoTripService::class.java)
        Logging.log("!!! Tracking: Ending by user request.")
        i.action = "com.brireto.trip.service.FINISH_TRACKING"
        view.context.startService(i)
    }

    private fun startTripForegroundService(view: View, access: ActivityAccess) {
        val i = Intent(view.context, AutoTripForegroundService::class.java)
        // From API 26 on, a service started in the background must be started with
        // startForegroundService. If the activity is gone, nothing is started.
        if (Build.VERSION.SDK_INT >= 26) {
            access.activity?.startForegroundService(i)
        } else {
            access.activity?.startService(i)
        }
    }

    // If the current zoom is below 15, the camera zooms to 15 on the trip's first GPS point;
    // otherwise it only pans. gotMap is called only when a trip is selected.
    fun updateMap(view: View, gotMap: (GoogleMap) -> Unit) {
        view.mapView.getMapAsync { googleMap ->
            if (this.trip != null) {
                val selectedTrip = this.trip ?: throw NullPointerException()
                // With no GPS points the camera is left where it is.
                val initialPoint = Trip.getGpsPoints(selectedTrip).firstOrNull()
                if (initialPoint != null) googleMap.animateCamera(
                        if (googleMap.cameraPosition.zoom < 15f)
                            CameraUpdateFactory.newLatLngZoom(
                                    initialPoint,
                                    15f
                            )
                        else
                            CameraUpdateFactory.newLatLng(initialPoint)
                )
                gotMap(googleMap)
            }
        }
    }

    // Without a trip, all three fields show placeholder strings. With one, they show its distance,
    // its starting address and the ready-to-replay message.
    private fun updateTripInfo(view: View) {
        if (this.trip == null) {
            view.tripSelected.setTextResource(R.string.no_trip_selected)
            view.tripStart.setTextResource(R.string.nullOrEmpty)
            view.tripDistance.setTextResource(R.string.nullOrEmpty)
        } else {
            view.tripDistance.text = run {
                val trip = this.trip ?: throw NullPointerException()
                trip.distance.toString()
            }
            view.tripStart.text = run {
                val trip = this.trip ?: throw NullPointerException()
                trip.starting_address
            }
            view.tripSelected.text = view.resources.getString(R.string.ready_to_replay_trip)
        }
    }
}
