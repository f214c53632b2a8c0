/*
 * Declares paired Realm accessors for an unclassified trip record's persisted fields. These are a
 * long id, string fields, a double distance and int flags.
 */
package io.realm;

public interface com_brireto_realm_TripUnclassifiedRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$created();
    public void realmSet$created(String value);
    public String realmGet$voiceId();
    public void realmSet$voiceId(String value);
    /**
     * map_image, voiceId and gps_points are all kept as strings, and distance is the only numeric
     * measure besides id and flags.
     */
    public String realmGet$map_image();
    public void realmSet$map_image(String value);
    public String realmGet$startingAddress();
    public void realmSet$startingAddress(String value);
    public String realmGet$endingAddress();
    public void realmSet$endingAddress(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public double realmGet$distance();
    public void realmSet$distance(double value);
    public String realmGet$gps_points();
    public void realmSet$gps_points(String value);
    public int realmGet$flags();
    public void realmSet$flags(int value);
}
