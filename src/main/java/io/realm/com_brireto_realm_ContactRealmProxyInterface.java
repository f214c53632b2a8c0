/*
 * Declares getter and setter pairs for seven Contact fields. isInvited is the only boolean, and
 * thumbnailUri is kept as a String rather than a Uri.
 */
package io.realm;

/**
 * Accessor pairs for Contact fields, one getter and setter per field.
 */
public interface com_brireto_realm_ContactRealmProxyInterface {
    public String realmGet$email();
    public void realmSet$email(String value);
    public int realmGet$flags();
    public void realmSet$flags(int value);
    public long realmGet$id();
    public void realmSet$id(long value);
    public boolean realmGet$isInvited();
    public void realmSet$isInvited(boolean value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$phoneNumber();
    public void realmSet$phoneNumber(String value);
    public String realmGet$thumbnailUri();
    public void realmSet$thumbnailUri(String value);
}
