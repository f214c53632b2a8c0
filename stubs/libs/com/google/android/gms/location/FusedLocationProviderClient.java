// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient: it
// forwards the GPS fixes of Android's own LocationManager to the registered PendingIntents, as
// Play services' update intents (a LocationResult, and the bare Location as older clients read it).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    // Requests outlive the client, as they do in the Play services process.
    private static final Map<PendingIntent, android.location.LocationListener> requests = new HashMap<>();

    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void requestLocationUpdates(LocationRequest request, final PendingIntent pendingIntent) {
        removeLocationUpdates(pendingIntent);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent update = new Intent()
                        .putExtra(LocationResult.EXTRA, LocationResult.create(Collections.singletonList(location)))
                        .putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    pendingIntent.send(context, 0, update);
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(pendingIntent);
                }
            }
        };
        requests.put(pendingIntent, listener);
        // Fixes come from the GPS provider alone, with any interval ignored, whereas Play
        // services' fused provider also draws on network and other sources.
        locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, request.smallestDisplacement, listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(PendingIntent pendingIntent) {
        android.location.LocationListener listener = requests.remove(pendingIntent);
        if (listener != null) locationManager(context).removeUpdates(listener);
    }

    public Task<Location> getLastLocation() {
        // The last GPS fix is read at once and may be null; Play services gives its own fused
        // estimate. The request and remove calls here return void, where Play services returns a
        // Task.
        return new Task<>(locationManager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
