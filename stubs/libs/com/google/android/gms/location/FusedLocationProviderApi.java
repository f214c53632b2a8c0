// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderApi (the
// GoogleApiClient form of the fused provider): forwards the GPS fixes of Android's own
// LocationManager to the listener.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        listeners.put(listener, forward);
        // Only the GPS provider feeds the listener, and of the request only smallest displacement
        // is used; Play services' fused provider mixes its sources and honours priority and
        // interval.
        FusedLocationProviderClient.locationManager(client.getContext())
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, request.smallestDisplacement, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) FusedLocationProviderClient.locationManager(client.getContext()).removeUpdates(forward);
    }
}
