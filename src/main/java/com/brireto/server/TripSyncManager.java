/*
 * Syncs Trip records with the server through BaseDataSyncManager and supplies the trip endpoints,
 * each called with the current user's token. Before a create or update, a trip without a
 * description gets "No location" and one without a business gets the user's default business, each
 * written in its own transaction on the shared mRealm. pushItem deletes a trip that has no vehicle
 * and zero distance, gives other vehicle-less trips the default vehicle, and records the push in
 * the voice debug log. New trips that still hold an audio path are uploaded together with the
 * audio bytes.
 */
package com.brireto.server;

import android.content.Context;

import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.realm.Constants;
import com.brireto.realm.Trip;
import com.brireto.realm.User;
import com.brireto.taxbotvoice.VoiceDebugLog;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import okio.BufferedSource;
import okio.Okio;

import retrofit2.Call;

class TripSyncManager extends BaseDataSyncManager<Trip> {

    TripSyncManager(Context mContext, Realm realm) {
        super(Trip.class, mContext, realm);
    }

    @Override
    protected Call<Void> getDeleteCall(Trip trip) {
        User user =  getUser();
        return API.getInstance().apiService.deleteTrip(User.tokenString(user), trip.getId());
    }

    @Override
    protected Call<Trip> getCreateCall(Trip trip, HashMap<String, Object> map, User user) {
        // checkDescription and checkBusiness begin their own transactions, so callers must not
        // already be inside one.
        checkDescription(trip);
        checkBusiness(trip);
        // The trip's server fields are added on top of whatever the base class already placed in
        // map.
        map.putAll(createServerMap(trip));
        return API.getInstance().apiService.createNewTrip(User.tokenString(user), map);
    }

    @Override
    protected Call<Trip> getUpdateCall(Trip trip, HashMap<String, Object> map, User user) {
        checkDescription(trip);
        checkBusiness(trip);
        map.putAll(createServerMap(trip));
        return API.getInstance().apiService.updateTrip(User.tokenString(user), trip.getId(), map);
    }

    @Override
    protected void mergeOldAndNewInstance(Trip newItem, Trip oldItem) {
        // Only adopts the local audio when the server's trip has none. A path under /data/ also
        // sets flag 1 on the kept instance.
        if (newItem.getAudio() == null && oldItem.getAudio() != null) {
            newItem.setAudio(oldItem.getAudio());
            if(oldItem.getAudio().contains("/data/"))
                newItem.setFlags(Constants.FLAG_DIRTY);
        }
    }

    @Override
    protected Trip pushItem(Trip trip) {
        // This check only reports to the crash logger, and the push still goes ahead.
        if(trip.getAudio() == null &&
                "Transcription Pending".equals(trip.getDescription())) {
            BriretoCrashLogger.INSTANCE.logException(new RuntimeException("Trip being pushed to server with Transcription Pending and null audio. ID: " + trip.getId()));
        }

        // A trip with neither a vehicle nor any distance is deleted locally and not sent. The
        // reference returned then points at a deleted Realm object.
        if (trip.getVehicle_obj() == null && trip.getDistance() == 0) {
            mRealm.beginTransaction();
            trip.deleteFromRealm();
            mRealm.commitTransaction();
            return trip;
        } else
        if (trip.getVehicle_obj() == null){
            // When no user or default vehicle is available, the trip stays without a vehicle and
            // the push continues. A failure cancels the open transaction and is only logged.
            try {
                User user = mRealm.where(User.class).findFirst();
                if(user != null) {
                    mRealm.beginTransaction();
                    trip.setVehicle_obj(user.getVariables().getDefault_vehicle());
                    mRealm.commitTransaction();
                }
            } catch (RealmException | IndexOutOfBoundsException | NullPointerException e){
                if (mRealm.isInTransaction()) mRealm.cancelTransaction();
                BriretoCrashLogger.INSTANCE.logException(e);
            }
        }

        // The cast requires the application context to be a BriretoApplication.
        VoiceDebugLog voiceDebugLog = ((BriretoApplication) mContext.getApplicationContext()).getVoiceDebugLog();
        voiceDebugLog.addToLog(trip, "Sync push to server");
        voiceDebugLog.saveLog();
        return super.pushItem(trip);
    }

    @Override
    protected Call<Trip> getPushCall(Trip trip) {
        BriretoApplication.debugNotification("Trip Sync", "Has audio: "+(trip.getAudio() != null),  UUID.randomUUID().hashCode());
        // Audio is uploaded only for trips without a server id, meaning an id of zero or less. If
        // the file cannot be read, the plain push without audio is used instead.
        if(trip.getAudio() != null && trip.getId() <= 0){
            try {
                return tripAudioPushCall(trip);
            } catch (IOException e) {
                BriretoCrashLogger.INSTANCE.logException(e);
                return super.getPushCall(trip);
            }
        }
        else return super.getPushCall(trip);
    }

    /**
     * Reads the whole file at the trip's audio path into memory, closing the source even when
     * reading fails. It then builds the upload call with the name tripAudio.wav, the
     * transcription-pending string and the current user's token.
     */
    private Call<Trip> tripAudioPushCall(Trip trip) throws IOException {
        BriretoApplication.debugNotification("Sync Classified Trip", "Push classified trip with audio",  UUID.randomUUID().hashCode());
        File file = new File(trip.getAudio());
        BufferedSource originalWavFile = Okio.buffer(Okio.source(file));

        byte[] data;
        try {
            data = originalWavFile.readByteArray();
        } finally {
            originalWavFile.close();
        }
        return Trip.createCallWithAudio(trip, data, "tripAudio.wav", mContext.getResources().getString(R.string.transcription_pending), User.tokenString(User.getCurrent(mRealm)));
    }

    @Override
    protected long getId(Trip item) {
        return item.getId();
    }

    @Override
    protected void setId(Trip item, long id) {
        item.setId(id);
    }

    @Override
    protected long getFlags(Trip item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Trip item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Trip item) {
        return Trip.toHashMap(item);
    }

    /**
     * Only a missing business is filled in. A null Variables raises a NullPointerException, which
     * is caught, logged and leaves the trip unchanged.
     */
    private void checkBusiness(Trip item) {
        if(item.getBusiness_obj() == null) {
            try {
                User user = mRealm.where(User.class).findFirst();
                if(user != null) {
                    mRealm.beginTransaction();
                    item.setBusiness_obj(user.getVariables().getDefault_business());
                    mRealm.commitTransaction();
                }
            } catch (RealmException | IndexOutOfBoundsException | NullPointerException e){
                if (mRealm.isInTransaction()) mRealm.cancelTransaction();
                BriretoCrashLogger.INSTANCE.logException(e);
            }
        }
    }

    private void checkDescription(Trip item) {
        // A null or empty description becomes "No location", so the server always receives one.
        if(item.getDescription() == null || item.getDescription().isEmpty()) {
            mRealm.beginTransaction();
            item.setDescription("No location");
            mRealm.commitTransaction();
        }
    }
}
