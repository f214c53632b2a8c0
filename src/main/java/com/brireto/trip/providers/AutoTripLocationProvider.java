/*
 * Delivers high-accuracy fused location fixes to a BriretoLocationProvider through a Google Play
 * services client. getUpdates builds and connects a new GoogleApiClient. Once connected,
 * onConnected requests updates every second, and onLocationChanged relays each fix to the listener
 * while one is set. On a connection failure the provider logs it and retries through getUpdates up
 * to a bounded count, then reports onErrorGettingUpdates. removeUpdates handles both a connected
 * and a still-connecting client.
 */
package com.brireto.trip.providers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brireto.library.BriretoCrashLogger;

public class AutoTripLocationProvider extends BaseAutoTripLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final int UPDATE_INTERVAL_MILLISECONDS = 1000;

    private Context mContext;
    private GoogleApiClient mClient;
    /**
     * Counts retries after failed connections; nothing here resets it, so the limit applies over
     * this object's lifetime.
     */
    private int reconnectCounter = 0;

    public AutoTripLocationProvider(BriretoLocationProvider listener, Context context) {
        super(listener);
        mContext = context;
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(UPDATE_INTERVAL_MILLISECONDS);
        // The request needs a connected client, which is why it is made in this callback rather
        // than in getUpdates.
        LocationServices.FusedLocationApi.requestLocationUpdates(mClient, request, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        BriretoCrashLogger.INSTANCE.logMessageToServerTracker("google api connection failed.");
        BriretoCrashLogger.INSTANCE.logException(new Exception("Google Client Connection failed."));
        // Worked count: failures one to four find the counter at 0, 1, 2 and 3, increment it and
        // retry. The fifth failure finds 4, reports the error and stops retrying.
        if (reconnectCounter <= 3) {
            reconnectCounter++;
        } else {
            if (mListener != null) {
                mListener.onErrorGettingUpdates();
            }
            return;
        }
        getUpdates();
    }

    @Override
    public void getUpdates() {
        // Builds a fresh client on every call and replaces the field, so removeUpdates only acts
        // on the most recent client.
        mClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mClient.connect();
    }

    @Override
    public void removeUpdates() {
        // Updates are only requested in onConnected, so a client that is still connecting has none
        // to remove and is just disconnected.
        if (mClient != null && mClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mClient, this);
            mClient.disconnect();
        } else if (mClient != null && mClient.isConnecting()) {
            mClient.disconnect();
        }
    }

    @Override
    public void unregisterListener() {
        mListener = null;
    }
}
