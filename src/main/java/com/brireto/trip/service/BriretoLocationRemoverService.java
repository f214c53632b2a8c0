/*
 * Removes fused-location updates that BriretoLocationRequesterService requested. It rebuilds an
 * equal PendingIntent for the action's target service and passes it to removeLocationUpdates.
 * Intents that are null or carry no action are ignored.
 */
package com.brireto.trip.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.FusedLocationProviderClient;

public class BriretoLocationRemoverService extends IntentService {
    public static final String ACTION_REMOVE_MANUAL_UPDATES = "com.brireto.REMOVE_MANUAL_UPDATES";
    public static final String ACTION_REMOVE_AUTO_UPDATES = "com.brireto.REMOVE_AUTO_UPDATES";

    public BriretoLocationRemoverService() {
        super("BriretoLocationRemoverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getAction() != null) {
                String action = intent.getAction();

                removeUpdates(action);
            }
        }
    }


    /**
     * Must match BriretoLocationRequesterService, with the same target service and request code
     * 120, or removeLocationUpdates has nothing to remove. Any action other than the manual one
     * targets AutoTripService.
     */
    private PendingIntent getPendingIntent(String action) {
        Intent intent;
        if (action.equals(ACTION_REMOVE_MANUAL_UPDATES)) {
            intent = new Intent(this, TripService.class);
        } else {
            intent = new Intent(this, AutoTripService.class);
        }

        // Only equality with the requester's code matters; PendingIntent matching compares this
        // code and the intent's component and action, not its extras.
        int requestCode = 120; //a number, any number!
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    public void removeUpdates(final String action) {
        FusedLocationProviderClient locationClient = new FusedLocationProviderClient(this);
        PendingIntent pendingIntent = getPendingIntent(action);
        // The returned Task is not awaited, so the removal may finish after this method returns.
        locationClient.removeLocationUpdates(pendingIntent);
    }

}
