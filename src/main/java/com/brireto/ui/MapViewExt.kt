/*
 * Map and location helpers: one fits the map camera around a set of points, the other picks the
 * most accurate last known fix.
 */
package com.brireto.ui

import android.location.Location
import android.location.LocationManager
import android.view.ViewTreeObserver
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLngBounds
import com.brireto.library.LatLngList

fun MapView.moveView(points: LatLngList) {
    this.viewTreeObserver.apply {
        if (!isAlive) return
        // The camera move waits for the next layout pass, since padded bounds need a sized map;
        // the listener removes itself, so it fires once.
        addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)

                getMapAsync(object : OnMapReadyCallback {
                    override fun onMapReady(map: GoogleMap) {
                        val bounds = LatLngBounds.Builder().apply {
                            points.forEach { this.include(it) }
                        }.build()
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
                    }
                })
            }
        })
    }
}

fun LocationManager.getLastKnownLocation(): Location? {
    // Keeps the fix with the smallest accuracy radius. For example, gps at 20 m beats network at
    // 50 m. Ties keep the earlier fix, and the result is null when no provider has one.
    return allProviders.fold(null as Location?) { acc, s ->
        val out = getLastKnownLocation(s)
        if (out != null && out.accuracy < (acc?.accuracy ?: Float.MAX_VALUE)) out
        else acc
    }
}
