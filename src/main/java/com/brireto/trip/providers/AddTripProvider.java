/*
 * Relays platform location updates from the GPS and network providers to a
 * BriretoManualLocationProvider listener. getUpdates registers this object with the
 * LocationManager for both providers. Each callback is passed on only while the listener is
 * non-null, and removeUpdates detaches this object from its subscriptions. unregisterListener only
 * drops the listener: the system subscription stays active until removeUpdates runs.
 */
package com.brireto.trip.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class AddTripProvider extends ManualLocationProvider implements LocationListener {

    /**
     * Minimum distance before sending an update.
     */
    protected static final int MIN_DISTANCE = 10;
    /**
     * Minimum time between updates in milliseconds, passed as the minTime argument for both
     * providers.
     */
    protected static final int MIN_TIME_HIGH_ACCURACY = 1000;

    private Context mContext;
    private LocationManager mLocationManager;

    public AddTripProvider(Context context, BriretoManualLocationProvider listener) {
        super(listener);
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void getUpdates() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,MIN_TIME_HIGH_ACCURACY, MIN_DISTANCE, this);
        try{
            // requestLocationUpdates throws IllegalArgumentException when the device has no such
            // provider, so the network request is guarded. In that case only GPS updates arrive.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_HIGH_ACCURACY, MIN_DISTANCE, this);
        }
        catch (IllegalArgumentException ex)
        {

        }
    }

    @Override
    public void removeUpdates() {
        // Detaches this listener from every provider it was registered with, both GPS and network.
        mLocationManager.removeUpdates(this);
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void unregisterListener() {
        // Updates keep arriving after this until removeUpdates runs; the null checks in the
        // callbacks below discard them.
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        if (mListener != null) {
            mListener.onStatusChanged(s, i, bundle);
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        if (mListener != null) {
            mListener.onProviderEnabled(s);
        }
    }

    @Override
    public void onProviderDisabled(String s) {
        if (mListener != null) {
            mListener.onProviderDisabled(s);
        }
    }
}
