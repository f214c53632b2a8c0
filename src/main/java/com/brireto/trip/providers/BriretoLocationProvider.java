/*
 * Callback through which auto-trip location sources deliver fixes or report that updates failed.
 */
package com.brireto.trip.providers;

import android.location.Location;

public interface BriretoLocationProvider {

    void onLocationChanged(Location location);

    void onErrorGettingUpdates();
}
