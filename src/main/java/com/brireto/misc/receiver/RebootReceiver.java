/*
 * When a broadcast arrives, asks again for activity updates if auto trips are enabled, then
 * deletes every stored LatLong in one Realm transaction. The Realm opened by try-with-resources is
 * closed on every path. A RealmError or RealmFileException ends the work without logging anything.
 */
package com.brireto.misc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brireto.application.BriretoApplication;
import com.brireto.library.BriretoDetectionRequester;
import com.brireto.realm.LatLong;
import com.brireto.trip.service.AutoTripService;

import io.realm.Realm;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

public class RebootReceiver extends BroadcastReceiver {

    public RebootReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        clearCurrentTrip(context);
    }

    private void clearCurrentTrip(Context context) {

        try (Realm realm = BriretoApplication.getRealm(context)) {

            // This runs before the delete, so the update request is made even if the transaction
            // below fails.
            if (AutoTripService.isEnabled(context)) {
                BriretoDetectionRequester requester = new BriretoDetectionRequester();
                requester.requestActivityUpdates(context);
            }

            realm.beginTransaction();
            realm.delete(LatLong.class);
            realm.commitTransaction();
        } catch (RealmError | RealmFileException e) {
            return;
        }
    }
}
