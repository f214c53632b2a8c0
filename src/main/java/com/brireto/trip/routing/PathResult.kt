/*
 * Holds a route's ordered coordinate list together with its total length in meters.
 */
package com.brireto.trip.routing

import com.google.android.gms.maps.model.LatLng

data class PathResult(val points: List<LatLng>, val distanceMeters: Double)
