/*
 * Starts location tracking in manual or automatic mode. It first starts AutoTripForegroundService,
 * then asks the fused provider for high-accuracy updates about once a second, delivered by
 * PendingIntent to TripService or AutoTripService. For automatic tracking it records the request
 * time as the auto trip start, which AutoTripService uses to skip the first six seconds of points
 * and to time out tracking when no trip begins.
 */
package com.brireto.trip.service;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.brireto.application.BriretoApplication;
import com.brireto.trip.providers.CurrentTripProvider;

public class BriretoLocationRequesterService extends IntentService {
    
    public static final String ACTION_REQUEST_MANUAL_UPDATES = "com.brireto.REQUEST_MANUAL_UPDATES";
    public static final String ACTION_REQUEST_AUTO_UPDATES = "com.brireto.REQUEST_AUTO_UPDATES";

    /**
     * A requested interval of one second; the fused provider may deliver points faster or slower
     * than this.
     */
    private static final int UPDATE_INTERVAL_MILLISECONDS = 1000;

    public BriretoLocationRequesterService() {
        super("BriretoLocationRequesterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getAction() != null) {
                String action = intent.getAction();

                requestUpdates(action);
            }
        }
    }

    /**
     * Request code 120 and the target service must stay in step with BriretoLocationRemoverService.
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same target and code.
     */
    private PendingIntent getPendingIntent(String action) {
        Intent intent;
        if (action.equals(ACTION_REQUEST_MANUAL_UPDATES)) {
            intent = new Intent(this, TripService.class);
        } else {
            intent = new Intent(this, AutoTripService.class);
        }

        int requestCode = 120; //a number, any number!
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    public void requestUpdates(final String action) {

        // Started on every request, for both actions; from API 26 a start from the background must
        // use startForegroundService.
        Intent serviceIntent = new Intent(this, AutoTripForegroundService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        FusedLocationProviderClient locationClient = new FusedLocationProviderClient(getApplicationContext());
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL_MILLISECONDS);
        CurrentTripProvider tripProvider = new CurrentTripProvider(this, BriretoApplication.Companion.getConfig(this));

        // Manual updates fire only after 10 m of movement; automatic updates use 0, so slow and
        // stationary points still arrive for AutoTripService's timeout and trip-end checks.
        if (action.equals(ACTION_REQUEST_MANUAL_UPDATES)) {
            locationRequest.setSmallestDisplacement(10);
        } else {
            locationRequest.setSmallestDisplacement(0);
            // Set before updates are requested, so the first delivered point already falls inside
            // AutoTripService's six-second ignore window.
            tripProvider.setAutoTripStart(System.currentTimeMillis());
        }

        // Without fine-location permission no request is made, but the foreground service and any
        // auto start time are already in place.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            PendingIntent pendingIntent = getPendingIntent(action);
            locationClient.requestLocationUpdates(locationRequest, pendingIntent);
        }

        tripProvider.cleanUp();
    }
}
