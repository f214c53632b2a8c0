/*
 * Shows a map screen that looks for a location fix and lets the user start, lap, end or lose a
 * manually tracked trip. After the fine location permission is granted, single GPS and network
 * updates go to BriretoLocationListener, and the first fix moves the screen to STATE_HAS_FIX,
 * which enables the start button. Starting creates a CurrentTripProvider and asks
 * BriretoLocationRequesterService for manual updates. TripService events then redraw the route
 * until finish or lap hands the points to saveTrip. saveTrip resolves start and end addresses one
 * after the other, stores a Trip in Realm under a new negative id and opens the trip form.
 * mLocationState drives which button container shows, and backLockTextResource blocks leaving the
 * screen while a save is in progress.
 */
package com.brireto.trip

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainer
import com.brireto.library.LatLngList
import com.brireto.library.LocationToTextTask
import com.brireto.realm.Trip
import com.brireto.server.API
import com.brireto.trip.providers.CurrentTripProvider
import com.brireto.trip.service.AutoTripService
import com.brireto.trip.service.ManualTripUpdateEvent
import com.brireto.trip.service.BriretoLocationRemoverService
import com.brireto.trip.service.BriretoLocationRequesterService
import com.brireto.trip.service.TripService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

import java.lang.ref.WeakReference

import timber.log.Timber

class TripAddView(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {
    /**
     * Holds the view lookups from the inflated layout, so each id is resolved once.
     */
    private class UI(v:View) {
        val mapView: MapView = v.findViewById(R.id.add_trip_map)
        val backButton: View = v.findViewById(R.id.back)
        val lapButton: View = v.findViewById(R.id.add_trip_lap)
        val endButton: View = v.findViewById(R.id.add_trip_end)
        val trackingContainer: View = v.findViewById(R.id.add_trip_container_tracking)
        val startContainer: View = v.findViewById(R.id.add_trip_container_normal)
        val trackButton: Button = v.findViewById(R.id.add_trip_track)
    }
    /**
     * Inflating with this as the parent attaches the layout to this view. It must run before init,
     * because init already uses ui.
     */
    private var ui = UI(View.inflate(context, R.layout.view_add_trip, this))

    /**
     * Route line currently drawn on the map, kept so clearPolyline can take it off before a new
     * one is added.
     */
    private var mPolyline: Polyline? = null

    /**
     * A nonzero string resource blocks back navigation and shows that message instead. saveTrip
     * sets it while the address lookups run and resets it to 0 when they end or when there are too
     * few points.
     */
    private var backLockTextResource: Int = 0

    /**
     * Whether each provider is on. They are refreshed from LocationManager on resume and by the
     * initial update, and flipped by the listener callbacks; setInitialState decides between
     * searching and disabled from them.
     */
    var mGpsTrackingEnabled: Boolean = false
    var mNetworkTrackingEnabled: Boolean = false

    // Starts outside of every state so that the first setState always applies.
    private var mLocationState = -3
    /**
     * Separate listeners let GPS and network updates be removed one by one. onDestroy sets both to
     * null, which is why every removal checks for null first.
     */
    private var mGpsListener: BriretoLocationListener? = BriretoLocationListener(this)
    private var mNetworkListener: BriretoLocationListener? = BriretoLocationListener(this)

    /**
     * Dispatches the shared click listener by comparing the clicked view's id with each button's
     * id.
     */
    private val onClick = View.OnClickListener {
        when (it.id.toLong()) {
            ui.backButton.id.toLong() -> onBackClick()
            ui.lapButton.id.toLong() -> lapTracking()
            ui.endButton.id.toLong() -> finishTracking()
            ui.trackButton.id.toLong() -> startTracking()
        }
    }

    private fun onBackClick() {
        if (this.backLockTextResource == 0)
            finish()
        else
            Toast.makeText(context, backLockTextResource, Toast.LENGTH_LONG).show()
    }

    /**
     * Uses the same lock rule as the on-screen back button: finish only when no save is pending.
     */
    override fun onBackPressed() {
        if (this.backLockTextResource == 0)
            finish()
        else
            Toast.makeText(context, backLockTextResource, Toast.LENGTH_LONG).show()
    }

    /**
     * Request code 0 matches the request made in init. Only a granted ACCESS_FINE_LOCATION result
     * acts; a denial leaves the screen in whatever state it was in.
     */
    override fun onRequestPermissionsResult(code: Int, results: Map<String, Int>) {
        when(code) {
            0 -> results.forEach {
                when (it.key) {
                    Manifest.permission.ACCESS_FINE_LOCATION -> if (it.value == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted, so show the user's location and start listening.
                        startLocationStuff()
                    }
                }
            }
        }
    }

    /**
     * Turns on the map's own location layer, then runs the same lookups that onResume runs when
     * permission is held.
     */
    private fun startLocationStuff() {
        ui.mapView.getMapAsync { googleMap ->
            googleMap.isMyLocationEnabled = true
        }
        onResumeLocationStuff()
    }

    init {

        // Set up the click listeners for the buttons.
        ui.backButton.setOnClickListener(onClick)
        ui.lapButton.setOnClickListener(onClick)
        ui.endButton.setOnClickListener(onClick)
        ui.trackButton.setOnClickListener(onClick)

        Firebase.analytics.logEvent("Dynamic Map Used") {
            param("Code", "TripAddView")
        }

        // The maps library is initialised before any MapView call or CameraUpdateFactory use in
        // this class.
        MapsInitializer.initialize(context.applicationContext)
        // MapView needs onCreate before the onResume, onPause, onDestroy and onLowMemory forwards
        // made further down.
        ui.mapView.onCreate(null)

        // Because mLocationState starts at -3, this first call is never skipped, so the disabled
        // text is always applied.
        setState(STATE_DISABLED)

        container.requestPermission(0, Manifest.permission.ACCESS_FINE_LOCATION)

        // Trip update events are delivered on the main thread, and the subscription lasts until
        // this view is removed.
        TripService.tripUpdateEventObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onTripUpdateEvent(it)
                }
                .until(this.removed)

    }

    /**
     * Repeated states are ignored. STATE_TRACKING shows the lap/end container; every other state
     * shows the start container, with button text chosen per state. For example, going from 0 to 1
     * keeps the start container and shows add_trip_start. The tracking state sets no text because
     * that button is hidden.
     */
    fun setState(newState: Int) {
        Timber.d("setState(%d)", newState)
        if (mLocationState == newState) {
            return
        }
        mLocationState = newState
        val tracking = mLocationState == STATE_TRACKING
        ui.trackingContainer.visibility = if (tracking) View.VISIBLE else View.GONE
        ui.startContainer.visibility = if (tracking) View.GONE else View.VISIBLE
        when (mLocationState) {
            STATE_DISABLED -> ui.trackButton.setText(R.string.add_trip_disabled)
            STATE_SEARCHING -> ui.trackButton.setText(R.string.add_trip_searching)
            STATE_HAS_FIX -> ui.trackButton.setText(R.string.add_trip_start)
            STATE_GAVE_UP -> ui.trackButton.setText(R.string.add_trip_gave_up)
        }
    }

    /**
     * Both requests deliver on the main looper. The first fix reaches onLocationChanged, which
     * removes both listeners, so at most one provider's answer is used.
     */
    private fun getInitialLocationUpdate() {
        // Request only the most recent update without removing existing ones.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission
            return
        }
        val locationManager = mContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mGpsListener!!, Looper.getMainLooper())
        // The exception is swallowed so that the GPS request already made stays in place.
        try {
            // Network Provider is not available on all devices
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mNetworkListener!!, Looper.getMainLooper())
        } catch (e: IllegalArgumentException) {
        }

        // Check to see if one of the providers is enabled
        mGpsTrackingEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        mNetworkTrackingEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Removing listeners is skipped without permission, mirroring the check made before they were
     * registered.
     */
    private fun stopInitialUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission
            return
        }

        val locationManager = mContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (mGpsListener != null) {
            locationManager.removeUpdates(mGpsListener!!)
        }
        if (mNetworkListener != null) {
            locationManager.removeUpdates(mNetworkListener!!)
        }
    }

    /**
     * pause is cleared on every resume. setInitialState runs after the provider flags are
     * refreshed, but only when permission is held; otherwise it uses the flags as they were left.
     */
    override fun onResume() {
        super.onResume()
        pause = false
        // Restart the location lookups if the permission is held.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onResumeLocationStuff()
        }

        ui.mapView.onResume()
        setInitialState()
    }

    /**
     * While a trip is running, the one-off lookup is skipped and the drawn route is kept, because
     * TripService events keep updating it.
     */
    private fun onResumeLocationStuff() {

        // If we are not tracking an existing trip, start looking again!
        if (!TripService.isTracking(mContext!!)) {
            // Clear the map in case we are getting back from a trip and had a polyline attached.
            clearPolyline()

            // Now request a single location update from both providers if they are available.
            getInitialLocationUpdate()
        }

        // Check to see if one of the providers is enabled
        val locationManager = mContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        mGpsTrackingEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        mNetworkTrackingEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Clears the field after removal, so repeated calls do nothing.
     */
    private fun clearPolyline() {
        if (mPolyline != null) {
            mPolyline!!.remove()
            mPolyline = null
        }
    }

    /**
     * Updates are only dropped when no trip is running, so a tracked trip keeps recording after
     * the screen is left.
     */
    override fun onPause() {
        ui.mapView.onPause()
        if (!TripService.isTracking(mContext!!)) {
            // Remove any and all updates as the user isn't tracking a trip and has left the screen
            removeUpdates()
        }
        super.onPause()
    }

    /**
     * Mirrors startTracking: the manual updates requested through BriretoLocationRequesterService
     * are dropped by sending the matching action to BriretoLocationRemoverService.
     */
    private fun removeUpdates() {

        // Stop the single update listeners, then have the service drop the manual updates.
        stopInitialUpdates()
        val locationRemoveIntent = Intent(mContext, BriretoLocationRemoverService::class.java)
        locationRemoveIntent.setAction("com.brireto.REMOVE_MANUAL_UPDATES")
        mContext!!.startService(locationRemoveIntent)
    }

    /**
     * Listeners are removed here without a permission check. mContext and container are then
     * cleared, and the pending saveTrip callback tests container for null to stop after
     * destruction.
     */
    override fun onDestroy() {
        // Remove the location update listeners
        val locationManager = mContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (mGpsListener != null) {
            locationManager.removeUpdates(mGpsListener!!)
        }
        if (mNetworkListener != null) {
            locationManager.removeUpdates(mNetworkListener!!)
        }
        mNetworkListener = null
        mGpsListener = null

        ui.mapView.onDestroy()
        pause = false
        mContext = null
        container = null
        super.onDestroy()
    }

    override fun onLowMemory() {
        ui.mapView.onLowMemory()
        super.onLowMemory()
    }

    /**
     * Manual tracking is refused while auto tracking is on. Only STATE_HAS_FIX starts a trip, and
     * STATE_DISABLED opens the location settings instead. Searching and gave-up states do nothing.
     */
    private fun startTracking() {
        if (AutoTripService.isEnabled(context)) {
            Snackbar.make(this, R.string.turn_off_auto_tracking, Snackbar.LENGTH_LONG).show()
            return
        }
        if (mLocationState == STATE_HAS_FIX) {
            // Start tracking the trip and ask the service for manual updates
            val tracker = CurrentTripProvider(mContext!!, BriretoApplication.getConfig(context))
            // The provider is marked manual before startTracking. Each CurrentTripProvider created
            // in this class is used briefly and then given cleanUp.
            tracker.isManual = true
            tracker.startTracking()

            tracker.cleanUp()
            val log = Intent(mContext, BriretoLocationRequesterService::class.java)
            log.setAction("com.brireto.REQUEST_MANUAL_UPDATES")
            mContext!!.startService(log)

            setState(STATE_TRACKING)
        } else if (mLocationState == STATE_DISABLED) {
            container!!.containerActivity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    /**
     * Closes the running trip, saves its points, then hands over to startTracking, whose own state
     * checks decide whether the next leg begins.
     */
    private fun lapTracking() {
        if (!TripService.isTracking(mContext!!)) {
            // We are not currently tracking
            return
        }

        val tracker = CurrentTripProvider(mContext!!, BriretoApplication.getConfig(context))

        Timber.e("lapTracking called")
        val locations = tracker.finishTrip()
        saveTrip(locations)
        tracker.cleanUp()

        clearPolyline()
        startTracking()
    }

    /**
     * Updates are removed before finishTrip reads the points, and the points are saved before
     * stopTracking.
     */
    private fun finishTracking() {
        if (!TripService.isTracking(mContext!!)) {
            // We are not currently tracking
            return
        }

        pause = true

        removeUpdates()
        val tracker = CurrentTripProvider(mContext!!, BriretoApplication.getConfig(context))

        val locations = tracker.finishTrip()
        saveTrip(locations)

        tracker.stopTracking()
        tracker.cleanUp()
    }

    /**
     * Reached from the listener when both providers turn off. The points returned by finishTrip
     * are discarded and nothing is stored.
     */
    private fun cancelTracking() {
        // First make sure we currently are tracking
        if (!TripService.isTracking(mContext!!)) {
            return
        }

        // Finish the current trip but don't save anything.

        val tracker = CurrentTripProvider(mContext!!, BriretoApplication.getConfig(context))
        Timber.e("Cancel tracking called")
        tracker.finishTrip()
        tracker.stopTracking()
        tracker.cleanUp()

        clearPolyline()
    }

    /**
     * Needs at least two points, because it resolves addresses for the first and last ones. For
     * example, a single point gives the error_no_points toast and clears the lock at once.
     */
    private fun saveTrip(points: LatLngList) {
        backLockTextResource = R.string.message_manual_trip_lock

        if (points.size >= 2) {
            val startAddressTask = object : LocationToTextTask(context) {

                // The end lookup starts only inside the start lookup's callback, so the two run
                // one after the other and both results are in hand when saving.
                override fun onPostExecute(start: String) {
                    val endAddressTask = object : LocationToTextTask(this@TripAddView.context) {
                        override fun onPostExecute(endText: String) {
                            // If the container is null then the view was destroyed so stop this.
                            backLockTextResource = 0
                            if (container == null) {
                                return
                            }

                            // Finally do the work to save this trip.
                            val trip = Trip()
                            trip.gps_points = points.toCompressedString()
                            trip.starting_address = start
                            trip.ending_address = endText
                            // The stored distance comes from the LatLngList, and the route is
                            // stored as its compressed string.
                            trip.distance = points.distance

                            val id: Long
                            // use closes the Realm instance after the block, including when the
                            // write throws.
                            BriretoApplication.getRealm(this@TripAddView.context).use { realm ->

                                // Make sure to provide the trip a new id so it doesn't overwrite some other
                                // trip.
                                id = getNewTripId(realm)
                                realm.beginTransaction()
                                trip.id = id
                                // The Trip is turned into JSON with the API's Gson and written
                                // with createOrUpdateObjectFromJson inside the transaction.
                                realm.createOrUpdateObjectFromJson(Trip::class.java, API.getInstance().gson.toJson(trip))
                                realm.commitTransaction()

                            }

                            // Open the trip form for the new trip.
                            container!!.goTo(TripFormVG(BriretoVGActivity.vgStack, id, deleteOnCancel = true), BaseViewContainerActivity.slideUpDown)
                        }
                    }
                    endAddressTask.execute(points[points.size - 1])
                }
            }
            startAddressTask.execute(points[0])
        } else {
            backLockTextResource = 0
            Toast.makeText(context, R.string.error_no_points, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Locally made trips take negative ids, and this returns one below the smallest negative id
     * present. For example, with ids -1 and -4 it gives -5; with no negative ids minId stays 0 and
     * it gives -1.
     */
    fun getNewTripId(realm: Realm): Long {
        val allTrips = realm.where(Trip::class.java).lessThan("id", 0).findAll()
        var minId: Long = 0
        for (t in allTrips) {
            if (t.id < minId) {
                minId = t.id
            }
        }
        return minId - 1
    }

    /**
     * A null bestLocation leaves the camera where it is. The route is always cleared first, and it
     * is redrawn only when points exist, so an empty list just erases the old line.
     */
    fun updateInfo(bestLocation: Location?, locations: LatLngList?) {
        ui.mapView.getMapAsync { googleMap ->
            // Set the position
            if (bestLocation != null) {
                val myLocation = bestLocation
                val latLng = LatLng(myLocation.latitude, myLocation.longitude)

                // Below zoom 15 the camera zooms in to 15 while moving. At 15 or more it only
                // pans, keeping the user's zoom.
                if (googleMap.cameraPosition.zoom < 15f) {
                    // Used by default when first grabbing the map.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                } else {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))
                }
            }

            // Clear any previous polyline
            clearPolyline()

            // Draw the polyline of the route if it exists.
            if (locations != null && locations.size > 0) {
                val polyline = PolylineOptions()
                polyline.color(ContextCompat.getColor(context, R.color.briretoDarkBlue))
                polyline.addAll(locations)
                mPolyline = googleMap.addPolyline(polyline)
            }
        }
    }

    /**
     * This casts mContext to Activity to post the work. A fresh provider is read each time to get
     * the full list of points for redrawing.
     */
    private fun onTripUpdateEvent(event: ManualTripUpdateEvent) {
        (mContext as Activity).runOnUiThread {
            // An update means a trip is running, so switch to the tracking state if needed and
            // redraw the route.
            if (mLocationState != STATE_TRACKING) {
                setState(STATE_TRACKING)
            }
            val tracker = CurrentTripProvider(mContext!!, BriretoApplication.getConfig(context))
            updateInfo(event.location, tracker.getLocationsLatLngList())
            tracker.cleanUp()
        }
    }

    /**
     * With at least one provider on, the stored route is drawn without moving the camera. The
     * state is then tracking or searching depending on the provider's isTracking. With no provider
     * on, the state is disabled.
     */
    private fun setInitialState() {
        if (mGpsTrackingEnabled || mNetworkTrackingEnabled) {
            val tracker = CurrentTripProvider(mContext!!, BriretoApplication.getConfig(context))
            updateInfo(null, tracker.getLocationsLatLngList())
            if (tracker.isTracking) {
                setState(STATE_TRACKING)
            } else {
                setState(STATE_SEARCHING)
            }
            tracker.cleanUp()
        } else {
            setState(STATE_DISABLED)
        }
    }

    /**
     * A WeakReference listener for onLocationChanged.  Once a location is determined, this will cancel
     * any other listeners including itself.
     */
    private class BriretoLocationListener(view: TripAddView) : LocationListener {

        /**
         * A weak reference, so that a pending location request does not keep the view alive after
         * it goes away.
         */
        var mView: WeakReference<TripAddView> = WeakReference(view)

        /**
         * An empty LatLngList centres the map on the fix without drawing a route.
         * stopInitialUpdates then removes both listeners, including this one.
         */
        override fun onLocationChanged(location: Location) {
            val add = mView.get()
            if (add != null) {
                add.setState(STATE_HAS_FIX)

                add.updateInfo(location, LatLngList())
                add.stopInitialUpdates()
            }
        }

        /**
         * Example: with GPS on and network off, disabling GPS leaves both flags false, so the trip
         * is cancelled and the screen goes to STATE_DISABLED.
         */
        override fun onProviderDisabled(provider: String) {
            val add = mView.get()
            if (add != null) {
                if (LocationManager.GPS_PROVIDER == provider) {
                    add.mGpsTrackingEnabled = false
                } else if (LocationManager.NETWORK_PROVIDER == provider) {
                    add.mNetworkTrackingEnabled = false
                }

                // If neither provider is enabled, then we cancel tracking as no locations will get read,
                // if one is disabled while tracking the tracker will read whatever it can.
                if (!add.mGpsTrackingEnabled && !add.mNetworkTrackingEnabled) {
                    add.cancelTracking()
                    add.setState(STATE_DISABLED)
                }
            }
        }

        override fun onProviderEnabled(provider: String) {
            val add = mView.get()
            if (add != null) {
                // The flags are read before this provider's flag is set, so only a change from no
                // providers to one provider returns the screen to searching. For example, enabling
                // GPS while network is already on changes no state.
                val hasTracking = add.mGpsTrackingEnabled || add.mNetworkTrackingEnabled
                if (LocationManager.GPS_PROVIDER == provider) {
                    add.mGpsTrackingEnabled = true
                } else if (LocationManager.NETWORK_PROVIDER == provider) {
                    add.mNetworkTrackingEnabled = true
                }

                // If we just got re-enabled, setState back to searching for gps/network
                if (!hasTracking) {
                    add.setState(STATE_SEARCHING)
                }
            }
        }

        /**
         * Status changes are ignored; only fixes and provider on/off events affect this screen.
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    companion object {
        /**
         * Shared by all instances. It is set to true when a trip is finished and back to false on
         * resume and on destroy.
         */
        var pause = false

        // General tracking/location States
        const val STATE_GAVE_UP = -1
        const val STATE_DISABLED = -2
        const val STATE_SEARCHING = 0
        const val STATE_HAS_FIX = 1
        const val STATE_TRACKING = 2
    }
}
