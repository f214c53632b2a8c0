/*
 * Measures distances between map points with the haversine formula on a sphere of radius 6371 km,
 * and wraps a LatLng in a Location.
 */
package com.brireto.library;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LatLngUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    private LatLngUtils() {}

    /**
     * Great-circle (haversine) distance. A null point gives positive infinity, so it never counts
     * as near.
     */
    public static double getDistanceInKm(LatLng from, LatLng to) {
        if (from == null || to == null) {
            return Double.POSITIVE_INFINITY;
        }
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        // Two points one degree of latitude apart on the same meridian give dLat ≈ 0.017453, a ≈
        // 7.615e-5 and about 111.19 km. Across the ±180° meridian the squared sine makes 179° to
        // -179° count as 2°.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min(1, …) stops rounding from pushing the asin argument past 1, which would give NaN.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static Location toLocation(LatLng latLng) {
        // Only latitude and longitude are set, and the provider name is empty.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }
}
