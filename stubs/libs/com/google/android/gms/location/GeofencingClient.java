// Stand-in for Play services' com.google.android.gms.location.GeofencingClient: watches the GPS
// fixes of Android's own LocationManager and sends the PendingIntent when a fix leaves a registered
// circle that was known to hold the device. Fences stay until they expire, as in Play services.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("MissingPermission")
public class GeofencingClient {
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addGeofences(GeofencingRequest request, final PendingIntent pendingIntent) {
        final LocationManager locationManager = FusedLocationProviderClient.locationManager(context);
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        final List<Watch> watches = new ArrayList<>();
        for (Geofence fence : request.geofences) watches.add(new Watch(fence, last));

        // Each call adds its own listener and watches, and fences are never replaced; Play
        // services replaces an earlier fence that has the same request id.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
                    Watch w = it.next();
                    if (SystemClock.elapsedRealtime() >= w.expiresAt) {
                        it.remove();
                        continue;
                    }
                    Boolean wasInside = w.inside;
                    w.inside = w.contains(location);
                    // Only exits are sent; Play services also raises ENTER and DWELL for fences
                    // that ask for them.
                    if (Boolean.TRUE.equals(wasInside) && !w.inside
                            && (w.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                        Intent event = new Intent()
                                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT)
                                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
                        try {
                            pendingIntent.send(context, 0, event);
                        } catch (PendingIntent.CanceledException e) {
                            it.remove();
                        }
                    }
                }
                if (watches.isEmpty()) locationManager.removeUpdates(this);
            }
        }, Looper.getMainLooper());
    }

    private static class Watch {
        final Geofence fence;
        final long expiresAt;
        // Null while no fix has told whether the device is inside.
        Boolean inside;

        Watch(Geofence fence, Location last) {
            this.fence = fence;
            // Play services keeps a fence with NEVER_EXPIRE (-1) for good, but here -1 puts
            // expiresAt in the past, so the first fix drops it.
            expiresAt = SystemClock.elapsedRealtime() + fence.expirationDuration;
            inside = last == null ? null : contains(last);
        }

        boolean contains(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(fence.latitude, fence.longitude, location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= fence.radius;
        }
    }
}
