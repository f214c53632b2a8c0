/*
 * Turns broadcast intents into locations for a BriretoManualLocationProvider, in place of
 * AddTripProvider's platform providers. getUpdates registers a receiver on the application context
 * and then reports both GPS and network as enabled to the listener. Each broadcast becomes a gps
 * Location, and missing extras fall back to fixed coordinates, speed 20 and accuracy 10.
 * removeUpdates unregisters the receiver and ignores any exception, such as one for a receiver
 * that was never registered.
 */
package com.brireto.trip.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

public class MockLocationProvider extends ManualLocationProvider {

    private static final String MOCK_LOCATION_ACTION = "com.beltemex.MOCK_LOCATION";
    private static final String LATITUDE_KEY = "com.beltemex.LATITUDE";
    private static final String LONGITUDE_KEY = "com.beltemex.LONGITUDE";
    private static final String SPEED_KEY = "com.beltemex.SPEED";
    private static final String ACCURACY_KEY = "com.beltemex.ACCURACY";

    private BroadcastReceiver mReceiver;
    private Context mContext;

    public MockLocationProvider(Context context, BriretoManualLocationProvider listener) {
        super(listener);
        // The application context is kept rather than the caller's, so the registration does not
        // hold onto a shorter-lived context.
        mContext = context.getApplicationContext();
    }

    @Override
    public void getUpdates() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location location = new Location("gps");
                location.setLatitude(intent.getDoubleExtra(LATITUDE_KEY, 41.726764));
                location.setLongitude(intent.getDoubleExtra(LONGITUDE_KEY, -111.842921));
                location.setSpeed(intent.getFloatExtra(SPEED_KEY, 20));
                location.setAccuracy(intent.getFloatExtra(ACCURACY_KEY, 10));
                if (mListener != null) {
                    mListener.onLocationChanged(location);
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(MOCK_LOCATION_ACTION));
        // These calls have no null check, so getUpdates needs a listener that has not been removed
        // by unregisterListener.
        mListener.onProviderEnabled(LocationManager.GPS_PROVIDER);
        mListener.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void removeUpdates() {
        try {
            // Fails if getUpdates never ran; the exception is swallowed so that stopping is
            // harmless in any state.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            //swallow
        }

    }

    @Override
    public void unregisterListener() {
        mListener = null;
    }

}
