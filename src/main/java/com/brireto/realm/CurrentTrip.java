/*
 * Realm-stored snapshot of a trip in progress: last known coordinates, start and validity
 * timestamps, the list of recorded LatLong points, tracking and manual flags, and a voice
 * recording id, classification and description. It has no primary key field. Public accessors go
 * through realmGet$/realmSet$ proxy methods, which here read and write the fields directly.
 */
package com.brireto.realm;

import com.brireto.taxbotvoice.AudioTransferState;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_brireto_realm_CurrentTripRealmProxyInterface;

public class CurrentTrip extends RealmObject implements com_brireto_realm_CurrentTripRealmProxyInterface {
    /**
     * Both coordinates start as NaN to mark that no point has been recorded; since NaN never
     * equals itself, test them with Double.isNaN.
     */
    private double lastPointLat;
    private double lastPointLong;
    /**
     * The three timestamps are plain longs with no unit enforced here, and all start at 0.
     */
    private long tripStartTime;
    /**
     * No default is set, so this list is null until setLocations is called.
     */
    private RealmList<LatLong> locations;
    private long lastValidTime;
    private long serviceStartTime;
    private boolean trackingStarted;
    private boolean manual;
    private String voiceId;
    /**
     * Stores the ordinal of an AudioTransferState.Classification value, so reordering that enum's
     * constants changes what stored numbers mean.
     */
    private int voiceClassification;
    private String description;

    /**
     * Voice id and description start empty rather than null, classification starts at the UNKNOWN
     * ordinal, and both booleans start false.
     */
    public CurrentTrip() {
        this.trackingStarted = false;
        this.manual = false;
        this.lastPointLat = Double.NaN;
        this.lastPointLong = Double.NaN;
        this.voiceId = "";
        this.voiceClassification = AudioTransferState.Classification.UNKNOWN.ordinal();
        this.description = "";
    }

    public double getLastPointLat() {
        return realmGet$lastPointLat();
    }

    public void setLastPointLat(double lastPointLat) {
        realmSet$lastPointLat(lastPointLat);
    }

    public double getLastPointLong() {
        return realmGet$lastPointLong();
    }

    public void setLastPointLong(double lastPointLong) {
        realmSet$lastPointLong(lastPointLong);
    }

    public long getTripStartTime() {
        return realmGet$tripStartTime();
    }

    public void setTripStartTime(long tripStartTime) {
        realmSet$tripStartTime(tripStartTime);
    }

    /**
     * Returns the same list object held by the field, so changes made through it alter this trip's
     * locations.
     */
    public RealmList<LatLong> getLocations() {
        return realmGet$locations();
    }

    public void setLocations(RealmList<LatLong> locations) {
        realmSet$locations(locations);
    }

    public long getLastValidTime() {
        return realmGet$lastValidTime();
    }

    public void setLastValidTime(long lastValidTime) {
        realmSet$lastValidTime(lastValidTime);
    }

    public long getServiceStartTime() {
        return realmGet$serviceStartTime();
    }

    public void setServiceStartTime(long serviceStartTime) {
        realmSet$serviceStartTime(serviceStartTime);
    }

    public boolean isTrackingStarted() {
        return realmGet$trackingStarted();
    }

    /**
     * Only records the flag; nothing here starts or stops tracking.
     */
    public void setTrackingStarted(boolean started) {
        realmSet$trackingStarted(started);
    }

    public boolean isManual() {
        return realmGet$manual();
    }

    public void setManual(boolean manual) {
        realmSet$manual(manual);
    }

    public String getVoiceId() {
        return realmGet$voiceId();
    }

    public void setVoiceId(String voiceId) {
        realmSet$voiceId(voiceId);
    }

    /**
     * Callers get the raw ordinal and can map it back with Classification.values()[n].
     */
    public int getVoiceClassification() {
        return realmGet$voiceClassification();
    }

    public void setVoiceClassification(int voiceClassification) {
        realmSet$voiceClassification(voiceClassification);
    }

    public String getDescription() {
        return realmGet$description();
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }


    public double realmGet$lastPointLat() {
        return lastPointLat;
    }

    public double realmGet$lastPointLong() {
        return lastPointLong;
    }

    public long realmGet$tripStartTime() {
        return tripStartTime;
    }

    public RealmList realmGet$locations() {
        return locations;
    }

    public long realmGet$lastValidTime() {
        return lastValidTime;
    }

    public long realmGet$serviceStartTime() {
        return serviceStartTime;
    }

    public boolean realmGet$trackingStarted() {
        return trackingStarted;
    }

    public boolean realmGet$manual() {
        return manual;
    }

    public void realmSet$lastPointLat(double lastPointLat) {
        this.lastPointLat = lastPointLat;
    }

    public void realmSet$lastPointLong(double lastPointLong) {
        this.lastPointLong = lastPointLong;
    }

    public void realmSet$tripStartTime(long tripStartTime) {
        this.tripStartTime = tripStartTime;
    }

    public void realmSet$locations(RealmList locations) {
        this.locations = locations;
    }

    public void realmSet$lastValidTime(long lastValidTime) {
        this.lastValidTime = lastValidTime;
    }

    public void realmSet$serviceStartTime(long serviceStartTime) {
        this.serviceStartTime = serviceStartTime;
    }

    public void realmSet$trackingStarted(boolean trackingStarted) {
        this.trackingStarted = trackingStarted;
    }

    public void realmSet$manual(boolean manual) {
        this.manual = manual;
    }

    public String realmGet$voiceId() {
        return voiceId;
    }

    public void realmSet$voiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public int realmGet$voiceClassification() {
        return voiceClassification;
    }

    public void realmSet$voiceClassification(int voiceClassification) {
        this.voiceClassification = voiceClassification;
    }

    public String realmGet$description() {
        return description;
    }

    public void realmSet$description(String description) {
        this.description = description;
    }
}
