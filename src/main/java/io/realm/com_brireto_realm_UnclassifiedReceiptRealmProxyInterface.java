/*
 * Declares paired Realm accessors for an unclassified receipt record's persisted fields. These are
 * a long id, string fields and two int coordinates.
 */
package io.realm;

public interface com_brireto_realm_UnclassifiedReceiptRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$created();
    public void realmSet$created(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    /**
     * xCoordinate and yCoordinate are ints, while cost is stored as a String rather than a number.
     */
    public int realmGet$xCoordinate();
    public void realmSet$xCoordinate(int value);
    public int realmGet$yCoordinate();
    public void realmSet$yCoordinate(int value);
    public String realmGet$originalImageName();
    public void realmSet$originalImageName(String value);
    public String realmGet$cost();
    public void realmSet$cost(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$date();
    public void realmSet$date(String value);
}
