// Stand-in for Play services' com.google.android.gms.location.LocationRequest.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    // The stand-in forwards every fix LocationManager gives (an interval is no floor for the fused
    // provider either), so priority and interval shape nothing here.
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
