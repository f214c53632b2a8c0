/*
 * Persists auto-trip flags and timestamps in a private SharedPreferences file, so they outlive any
 * one instance. Each setter writes asynchronously with apply. Each getter returns false or 0 when
 * its key has never been written. shouldCompleteAutoTrip compares a caller-supplied time with the
 * stored last valid time, using the delay from CurrentTripProvider.
 */
package com.brireto.trip.providers;

import android.content.Context;
import android.content.SharedPreferences;

public class AutoTripValuesProvider {

    private static final String PREFS_NAME = "com.brireto.trip.service.AUTO_TRIKP_PREFS";
    private static final String IS_TRACKING = "com.brireto.trip.service.IS_TRACKING";
    private static final String IS_MANUAL = "com.brireto.trip.service.IS_MANUAL";

    private static final String LAST_UPDATE = "com.brireto.trip.service.LAST_UPDATE";
    private static final String LAST_VALID_TIME = "com.brireto.trip.service.LAST_VALID_TIME";


    private final SharedPreferences prefs;

    public AutoTripValuesProvider(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setIsTracking(boolean isTracking) {
        prefs.edit().putBoolean(IS_TRACKING, isTracking).apply();
    }

    public boolean isTracking() {
        return prefs.getBoolean(IS_TRACKING, false);
    }

    public void setIsManual(boolean isManual) {
        prefs.edit().putBoolean(IS_MANUAL, isManual).apply();
    }

    public boolean isManual() {
        return prefs.getBoolean(IS_MANUAL, false);
    }

    public long getLastUpdate() {
        return prefs.getLong(LAST_UPDATE, 0);
    }

    public void setLastUpdate(long lastUpdate) {
        prefs.edit().putLong(LAST_UPDATE, lastUpdate).apply();
    }

    public long getLastValidTime() {
        return prefs.getLong(LAST_VALID_TIME, 0);
    }

    public void setLastValidTime(long lastValidTime) {
        prefs.edit().putLong(LAST_VALID_TIME, lastValidTime).apply();
    }

    /**
     * True once strictly more than the trip delay has passed since the last valid time. Example:
     * delay 600000, last valid 1000, current 601001 gives 600001 > 600000, so true. With no stored
     * time the baseline is 0.
     */
    public boolean shouldCompleteAutoTrip(long currentTime) {
        return (currentTime - getLastValidTime()) > CurrentTripProvider.getTripDelay();
    }

}
