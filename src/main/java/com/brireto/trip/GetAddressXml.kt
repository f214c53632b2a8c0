/*
 * Inflates and wires the address editing layout, and reports user and map events as AddressAction
 * values on actionObs. The public setup must run first. It fills the lateinit views and sets the
 * heading for a start or end address. It also maps the save and cancel clicks to actions and sends
 * an address change once typing pauses. The private setup then requests the map and emits
 * ActionMapLoaded when it is ready. update can then fill the field and centre the map on the
 * trip's first or last GPS point. Because actionSubj is a BehaviorSubject, a subscriber that
 * attaches late still gets the latest action.
 */
package com.brireto.trip

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.widget.textChanges
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.maps.bind
import com.beltemex.butterfly.rx.getRemoved
import com.beltemex.butterfly.rx.until
import com.brireto.R
import com.brireto.realm.Trip
import com.brireto.ui.CardButton

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.IOException
import java.util.concurrent.TimeUnit

class GetAddressXml {

    /**
     * Set by setup; reading it earlier throws, and its context is cast to Activity when showing
     * errors.
     */
    lateinit var rootView: View

    lateinit var saveButton: CardButton

    lateinit var cancelButton: CardButton

    lateinit var addressInput: EditText

    lateinit var mapView: MapView

    private var googleMap: GoogleMap? = null

    private val actionSubj: BehaviorSubject<AddressAction> = BehaviorSubject.create()
    val actionObs: Observable<AddressAction> = actionSubj

    fun setup(dependency: ActivityAccess, isStartAddress: Boolean): View {

        rootView = LayoutInflater.from(dependency.context).inflate(R.layout.get_address, null, false)

        saveButton = rootView.findViewById(R.id.saveButton)
        cancelButton = rootView.findViewById(R.id.cancelButton)

        addressInput = rootView.findViewById(R.id.address)

        mapView = rootView.findViewById(R.id.map)
        mapView.bind(dependency)

        if (isStartAddress) rootView.findViewById<TextView>(R.id.addressLabel).text = "Edit Start Address"
        else rootView.findViewById<TextView>(R.id.addressLabel).text = "Edit End Address"

        // Save sends the field's text at click time, not the last debounced value.
        saveButton.setOnClickListener { actionSubj.onNext(ActionAddressSave.apply { address = addressInput.text.toString() }) }

        cancelButton.setOnClickListener { actionSubj.onNext(ActionAddressCancel) }

        // Debounce drops quick successive edits, so only text left unchanged for one second is
        // sent, on the main thread.
        addressInput.textChanges()
                .debounce(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { actionSubj.onNext(ActionAddressChanged.apply { address = addressInput.text.toString() }) }
                .until(rootView.getRemoved())

        return setup(rootView)
    }

    private fun setup(view: View): View {
        mapView = view.findViewById(R.id.map)
        addressInput = view.findViewById(R.id.address)
        // googleMap stays null until this callback runs; map updates before then do nothing
        // because of the null-safe calls.
        mapView.getMapAsync { googleMap: GoogleMap? ->
            this.googleMap = googleMap
            actionSubj.onNext(ActionMapLoaded)
        }
        return view
    }

    fun update(trip: Trip, startingAddress: Boolean) {
        // A null address from the trip clears the field.
        val address: String? = if (startingAddress) trip.starting_address else trip.ending_address

        addressInput.setText(address)
        updateMap(trip, startingAddress)
    }

    private fun updateMap(trip: Trip, startingAddress: Boolean) {
        val gpsPoints = Trip.getGpsPoints(trip)

        // A trip with no GPS points leaves the map as it is; otherwise the start address uses the
        // first point and the end address the last.
        if (gpsPoints.isNotEmpty()) {
            val latLng = if (startingAddress) gpsPoints.first() else gpsPoints.last()
            updateMap(latLng)
        }
    }

    fun updateMap(point: LatLng) {
        // Zoom 20 with zero tilt and bearing gives a close, flat, north-up view of the point.
        val cameraPosition = CameraPosition(point, 20F, 0F, 0F)
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition)
        googleMap?.animateCamera(cameraUpdate)

        googleMap?.addMarker(MarkerOptions().position(point))
    }

    /**
     * An IOException shows the network-unavailable message; any other error shows the generic one.
     */
    fun displayError(throwable: Throwable) {
        val stringRes =
                when (throwable) {
                    is IOException -> R.string.error_network_access_unavailable
                    else -> R.string.error_unknown
                }

        // The snackbar attaches to the activity's content view, so rootView must have been
        // inflated with an Activity context.
        Snackbar.make((rootView.context as Activity).findViewById(android.R.id.content), stringRes, Snackbar.LENGTH_LONG)
                .show()
    }
}
