/*
 * Callback that receives location fixes and provider status changes relayed by manual sources such
 * as AddTripProvider and MockLocationProvider.
 */
package com.brireto.trip.providers;

import android.location.Location;
import android.os.Bundle;

public interface BriretoManualLocationProvider {

    public void onLocationChanged(Location location);

    public void onStatusChanged(String s, int i, Bundle bundle);

    public void onProviderEnabled(String s);

    public void onProviderDisabled(String s);

}
