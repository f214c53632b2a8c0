package com.brireto.trip

import com.google.android.gms.maps.model.LatLng
import com.brireto.library.LatLngUtils

data class LocalGeofence(val id: String, val centerLocation: LatLng) {
    // Inside the fence when within 85 metres of the center.
    fun contains(latLng: LatLng): Boolean {
        // km × 1000 gives metres, so 0.08 km is 80 m and inside.
        return LatLngUtils.getDistanceInKm(centerLocation, latLng)*1000 <= 85f
    }
}
