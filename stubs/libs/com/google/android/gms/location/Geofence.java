// Stand-in for Play services' com.google.android.gms.location.Geofence: a circle to watch.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    String requestId;
    double latitude;
    double longitude;
    float radius;
    long expirationDuration;
    int transitionTypes;

    private Geofence() {
    }

    public static final class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            geofence.expirationDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Nothing is checked here; Play services' build() throws IllegalArgumentException when the
         * request id, region, transitions or expiration was not set.
         */
        public Geofence build() {
            return geofence;
        }
    }
}
