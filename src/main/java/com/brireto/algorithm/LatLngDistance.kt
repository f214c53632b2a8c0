/*
 * Adds a LatLng extension that returns the distance in meters to another point, using the single
 * result slot of Location.distanceBetween.
 */
package com.brireto.algorithm

import android.location.Location

import com.google.android.gms.maps.model.LatLng

fun LatLng.distanceTo(other: LatLng): Float {
    val result = FloatArray(1)
    Location.distanceBetween(this.latitude, this.longitude, other.latitude, other.longitude, result)
    return result[0]
}
