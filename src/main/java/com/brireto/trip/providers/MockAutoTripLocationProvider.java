/*
 * Turns broadcast intents into locations for a BriretoLocationProvider, in place of a live
 * auto-trip source. The constructor starts listening at once, so a caller gets updates without
 * calling getUpdates. Each broadcast with the mock action becomes a gps Location, and missing
 * extras fall back to fixed coordinates, speed 20 and accuracy 10. removeUpdates unregisters the
 * receiver and logs, rather than throwing, if unregistering fails.
 */
package com.brireto.trip.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;

public class MockAutoTripLocationProvider extends BaseAutoTripLocationProvider {

    private static final String MOCK_LOCATION_ACTION = "com.beltemex.MOCK_LOCATION";
    private static final String LATITUDE_KEY = "com.beltemex.LATITUDE";
    private static final String LONGITUDE_KEY = "com.beltemex.LONGITUDE";
    private static final String SPEED_KEY = "com.beltemex.SPEED";
    private static final String ACCURACY_KEY = "com.beltemex.ACCURACY";

    private BroadcastReceiver mReceiver;
    private Context mContext;

    public MockAutoTripLocationProvider(BriretoLocationProvider listener, Context context) {
        super(listener);
        mContext = context;
        // Listening starts here, so each later getUpdates call registers another receiver and
        // replaces mReceiver with it.
        getUpdates();
    }

    @Override
    public void getUpdates() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The provider name is always gps, and only latitude, longitude, speed and
                // accuracy are set.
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
        // The receiver is registered on the context passed to the constructor, and removeUpdates
        // unregisters it from that same context.
        mContext.registerReceiver(mReceiver, new IntentFilter(MOCK_LOCATION_ACTION));
    }

    @Override
    public void removeUpdates() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            Log.e("Tag", "Exception when unregistering receiver");
        }

    }

    @Override
    public void unregisterListener() {
        mListener = null;
    }

}
