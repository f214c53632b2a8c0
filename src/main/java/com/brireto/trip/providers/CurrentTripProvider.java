/*
 * Keeps the single in-progress trip record in Realm and the auto-trip flags in
 * AutoTripValuesProvider behind one interface. The constructor opens a Realm from the given
 * configuration and loads the first stored CurrentTrip, creating one if none exists. Most Realm
 * setters wrap their change in a transaction and cancel and log it on failure. Fixes are stored by
 * appendLocation only while tracking is on. startTracking empties the stored path, and finishTrip
 * returns the path, records its last point as the endpoint and clears it. cleanUp closes the
 * Realm, so it belongs after all other calls.
 */
package com.brireto.trip.providers;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.brireto.application.BriretoApplication;
import com.brireto.library.LatLngList;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.realm.CurrentTrip;
import com.brireto.realm.LatLong;
import com.brireto.taxbotvoice.AudioTransferState;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.util.UUID;

public class CurrentTripProvider {

    private static final long DEBUG_DELAY = 180 * 1000;
    /**
     * Ten minutes in milliseconds (1000 × 60 × 10 = 600000); this is the value getTripDelay
     * returns.
     */
    private static final long REGULAR_DELAY = 1000 * 60 * 10;

    private Realm mRealm;
    private CurrentTrip mCurrentTrip;

    private AutoTripValuesProvider provider;

    public CurrentTripProvider(Context context, RealmConfiguration config) {
        mRealm = Realm.getInstance(config);
        mCurrentTrip = initializeTrip();
        provider = new AutoTripValuesProvider(context);
    }


    public void setTripStartTime(long startTime) {
        mRealm.beginTransaction();
        try {
            mCurrentTrip.setTripStartTime(startTime);
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
        }
    }

    public long getTripStartTime() {
        return mCurrentTrip.getTripStartTime();
    }

    public String getDescription() {
        return mCurrentTrip.getDescription();
    }

    /**
     * Static, so the bytes are shared by every instance and held only in memory, never in Realm.
     */
    private static byte[] audioBytes;

    public static byte[] getAudioBytes() {
        return audioBytes;
    }

    public static void setAudioBytes(byte[] bytes) {
        Log.d("VOICE DEVICE", "SET CURRENT TRIP BYTES is null?" + (bytes == null));
        audioBytes = bytes;
    }

    public long getLastValidTime() {
        return provider.getLastValidTime();
    }

    public void setLastValidTime(long lastValidTime) {
        provider.setLastValidTime(lastValidTime);
    }


    public long getAutoTripStart() {
        return mCurrentTrip.getServiceStartTime();
    }

    public void setVoiceId(String voiceId) {
        mRealm.beginTransaction();
        try {
            mCurrentTrip.setVoiceId(voiceId);
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
        }
    }

    public String getVoiceId() {
        return mCurrentTrip.getVoiceId();
    }

    public int getVoiceClassification() {
        return mCurrentTrip.getVoiceClassification();
    }

    public void setVoiceClassification(int classification) {
        mRealm.beginTransaction();
        mCurrentTrip.setVoiceClassification(classification);
        mRealm.commitTransaction();
    }

    public void setAutoTripStart(long time) {
        mRealm.beginTransaction();
        try {
            mCurrentTrip.setServiceStartTime(time);
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * The old path is cleared before the flag is set, so the new session starts with an empty list
     * of locations.
     */
    public void startTracking() {
        System.out.println("Provider Start tracking");
        clearLocations();
        provider.setIsTracking(true);
    }


    public boolean isTracking() {
        return provider.isTracking();
    }

    public void stopTracking() {
        provider.setIsTracking(false);
    }

    public boolean shouldCompleteAutoTrip(long time) {
        return provider.shouldCompleteAutoTrip(time);
    }

    /**
     * Returns the managed Realm list itself, so it reflects later appends and clears and is tied
     * to this Realm's thread.
     */
    public RealmList<LatLong> getLocations() {
        return mCurrentTrip.getLocations();
    }

    public LatLngList getLocationsLatLngList() {
        return locationsToLatLngList(false);
    }

    /**
     * When set is true, the last stored point is also saved as the trip endpoint. An empty list
     * yields an empty LatLngList and leaves the endpoint unchanged.
     */
    private LatLngList locationsToLatLngList(boolean set) {
        RealmList<LatLong> list = getLocations();
        LatLngList mLocations = new LatLngList();
        if (list.size() > 0) {
            if (set) {
                LatLong point = list.get(list.size() - 1);
                setLastEndpoint(new LatLng(point.getLat(), point.getLon()));
            }
            for (LatLong point : mCurrentTrip.getLocations()) {
                mLocations.add(new LatLng(point.getLat(), point.getLon()));
            }
        }
        return mLocations;
    }


    public boolean isManual() {
        return provider.isManual();
    }

    /**
     * The order is required: the points and the endpoint must be read before clearLocations
     * deletes every LatLong.
     */
    public LatLngList finishTrip() {
        LatLngList list = locationsToLatLngList(true);
        clearLocations();
        return list;
    }

    public void clearVoiceData() {
        mRealm.beginTransaction();
        try {
            // Stores the ordinal of UNKNOWN, so stored classifications depend on the order of that
            // enum.
            mCurrentTrip.setVoiceClassification(AudioTransferState.Classification.UNKNOWN.ordinal());
            mCurrentTrip.setVoiceId("");
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * A null point writes NaN to both coordinates, which getLastEndpoint treats as having no
     * endpoint.
     */
    public void setLastEndpoint(LatLng point) {
        mRealm.beginTransaction();
        try {
            if (point == null) {
                mCurrentTrip.setLastPointLat(Double.NaN);
                mCurrentTrip.setLastPointLong(Double.NaN);
            } else {
                mCurrentTrip.setLastPointLat(point.latitude);
                mCurrentTrip.setLastPointLong(point.longitude);
            }
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
        }
    }

    public LatLng getLastEndpoint() {
        // A NaN latitude means the endpoint was cleared through setLastEndpoint(null), and the
        // method then returns null.
        if (!Double.isNaN(mCurrentTrip.getLastPointLat())) {
            return new LatLng(mCurrentTrip.getLastPointLat(), mCurrentTrip.getLastPointLong());
        }
        return null;
    }


    private void clearLocations() {
        mRealm.beginTransaction();
        try {
            mCurrentTrip.getLocations().clear();
            // Deletes every LatLong object in this Realm, not only the ones linked to the current
            // trip, after unlinking them from the list.
            mRealm.delete(LatLong.class);
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
        }
    }


    private CurrentTrip initializeTrip() {
        try {
            // Only the first stored CurrentTrip is used, so one record carries state across
            // instances. An IndexOutOfBoundsException is handled like an empty result.
            CurrentTrip trip = mRealm.where(CurrentTrip.class).findFirst();
            if (trip == null) {
                trip = createNewTrip();
            }
            return trip;
        } catch (IndexOutOfBoundsException ex) {
            return createNewTrip();
        }
    }

    private CurrentTrip createNewTrip() {
        BriretoApplication.debugNotification("Current Trip", "Create new trip", UUID.randomUUID().hashCode());
        mRealm.beginTransaction();
        CurrentTrip trip;
        try {
            trip = mRealm.createObject(CurrentTrip.class);
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
            // Rethrown after logging because the constructor cannot proceed without a trip object.
            throw ex;
        }
        return trip;
    }

    private void appendLocation(LatLong location) {
        mRealm.beginTransaction();
        try {
            // Copies the unmanaged point into Realm through its JSON form, producing a managed
            // object that the trip's list can hold.
            LatLong mLocation = mRealm.createObjectFromJson(LatLong.class, LatLong.toJsonObject(location));
            mCurrentTrip.getLocations().add(mLocation);
            mRealm.commitTransaction();
        } catch (Exception ex) {
            mRealm.cancelTransaction();
            BriretoCrashLogger.INSTANCE.logException(ex);
        }
    }

    /**
     * The point is built before the flag is checked; when tracking is off the fix is discarded.
     */
    public void appendLocation(Location location) {
        System.out.println("Provider Append location " + location);
        LatLong mLocation = new LatLong();
        mLocation.setLat(location.getLatitude());
        mLocation.setLon(location.getLongitude());
        mLocation.setTime(location.getTime());
        if (isTracking()) {
            appendLocation(mLocation);
        }
    }


    public void resetClassification() {
        setVoiceClassification(AudioTransferState.Classification.UNKNOWN.ordinal());
    }


    public void resetDescription() {
        mRealm.beginTransaction();
        mCurrentTrip.setDescription("");
        mRealm.commitTransaction();
    }


    /**
     * The Realm is closed but the field is kept, so the Realm-backed methods cannot be used after
     * this.
     */
    public void cleanUp() {
        if (mRealm != null) {
            try {
                mRealm.close();
            } catch (Exception ex) {
                BriretoCrashLogger.INSTANCE.logException(ex);
                ex.printStackTrace();
            }
        }
    }

    public void setManual(boolean isManual) {
        provider.setIsManual(isManual);
    }

    /**
     * Package-private so that AutoTripValuesProvider can read it; it always returns the ten-minute
     * delay.
     */
    static long getTripDelay() {
        return REGULAR_DELAY;
    }

}
