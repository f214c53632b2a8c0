// Stand-in for Play services' com.google.android.gms.location.DetectedActivity: one activity the
// recogniser reports, with its confidence (0..100).
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Only six activity types are declared here; Play services also defines UNKNOWN (4) and RUNNING
 * (8).
 */
public class DetectedActivity implements Serializable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int TILTING = 5;
    public static final int WALKING = 7;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
