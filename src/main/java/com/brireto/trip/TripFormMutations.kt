/*
 * Builds small functions for the trip form. Each mutation takes a Trip, sets one or more fields on
 * that same object and returns it, so callers such as TripFormVG.mutateTrip can chain or apply
 * them. The listeners link back the other way: one pushes a Trip into the form's views, one
 * records a typed address both on the view group and in the trip, and one reacts to the outcome of
 * deleting a trip by hiding progress and showing any error.
 */
package com.brireto.trip

import com.brireto.datamanagers.ActionListener
import com.brireto.layouts.ActionTripUpdatePersonal
import com.brireto.layouts.TripFormXml
import com.brireto.realm.Business
import com.brireto.realm.Trip
import com.brireto.realm.Vehicle
import java.util.Date

// Helpers of TripFormVG: each mutation takes the current trip and returns it changed.

internal fun tripUpdateListener(xml: TripFormXml): (Trip) -> Unit = { xml.update(it) }

/**
 * isStart picks the start or end side for both writes. The map-view address on vg is set first,
 * then the same string goes into the trip through mutateTrip.
 */
internal fun addressUpdateListener(vg: TripFormVG, isStart: Boolean): (String) -> Unit = { address ->
    if (isStart) vg.startAddressOnMapView = address else vg.endAddressOnMapView = address
    vg.mutateTrip { trip ->
        if (isStart) trip.starting_address = address else trip.ending_address = address
        trip
    }
}

internal fun updatePersonalMutation(action: ActionTripUpdatePersonal): (Trip) -> Trip {
    // The personal flag is read from the action once, when the mutation is built, not each time it
    // is applied.
    val personal = action.personal
    return { trip -> trip.isPersonal = personal; trip }
}

/**
 * Copies the purpose, both addresses and the date from the form into the trip. When the form has
 * no date, the current time is used in its place.
 */
internal fun applyXmlToTrip(xml: TripFormXml): (Trip) -> Trip = { trip ->
    trip.description = xml.purposeInput.text.toString()
    trip.starting_address = xml.startAddress.text.toString()
    trip.ending_address = xml.endAddress.text.toString()
    Trip.setDate(trip, xml.tripDate.get() ?: Date())
    trip
}

/**
 * Uses the same date rule as applyXmlToTrip but leaves the text fields alone.
 */
internal fun applyDateToTrip(xml: TripFormXml): (Trip) -> Trip = { trip ->
    Trip.setDate(trip, xml.tripDate.get() ?: Date())
    trip
}

// Round trip on doubles the distance, off halves it.
internal fun roundTripMutation(): (Trip) -> Trip = { trip ->
    trip.isRoundTrip = !trip.isRoundTrip
    trip.distance = if (trip.isRoundTrip) trip.distance * 2 else trip.distance / 2
    trip
}

internal fun selectedVehicleMutation(vehicle: Vehicle): (Trip) -> Trip = { trip -> trip.vehicle_obj = vehicle; trip }

internal fun selectedBusinessMutation(business: Business): (Trip) -> Trip = { trip -> trip.business_obj = business; trip }

/**
 * Both outcomes hide the progress indicator. An error also passes its message and resource id on
 * to displaySaveError.
 */
internal fun deleteUnclassifiedListener(xml: TripFormXml) = object : ActionListener<Void> {
    override fun onSuccess(data: Void?) = xml.hideProgress()

    override fun onError(errorMessage: String?, errorMessageResource: Int) {
        xml.hideProgress()
        xml.displaySaveError(errorMessage, errorMessageResource)
    }
}
