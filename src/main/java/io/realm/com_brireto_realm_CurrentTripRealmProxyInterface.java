/*
 * Declares getter and setter pairs for eleven CurrentTrip fields. All times are longs, the last
 * point is two separate doubles, and the recorded path is a RealmList of LatLong.
 */
package io.realm;

import com.brireto.realm.LatLong;

/**
 * Accessor pairs for CurrentTrip fields, one getter and setter per field.
 */
public interface com_brireto_realm_CurrentTripRealmProxyInterface {
    /**
     * Latitude and longitude of the last point are stored as two separate doubles, not as one
     * LatLong.
     */
    public double realmGet$lastPointLat();
    public void realmSet$lastPointLat(double value);
    public double realmGet$lastPointLong();
    public void realmSet$lastPointLong(double value);
    public long realmGet$tripStartTime();
    public void realmSet$tripStartTime(long value);
    /**
     * locations is the only list field, and it holds LatLong objects in a RealmList.
     */
    public RealmList<LatLong> realmGet$locations();
    public void realmSet$locations(RealmList<LatLong> value);
    public long realmGet$lastValidTime();
    public void realmSet$lastValidTime(long value);
    public long realmGet$serviceStartTime();
    public void realmSet$serviceStartTime(long value);
    public boolean realmGet$trackingStarted();
    public void realmSet$trackingStarted(boolean value);
    public boolean realmGet$manual();
    public void realmSet$manual(boolean value);
    public String realmGet$voiceId();
    public void realmSet$voiceId(String value);
    public int realmGet$voiceClassification();
    public void realmSet$voiceClassification(int value);
    public String realmGet$description();
    public void realmSet$description(String value);
}
