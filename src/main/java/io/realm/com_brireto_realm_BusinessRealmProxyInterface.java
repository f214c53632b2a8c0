package io.realm;

/**
 * Accessor pairs for Business fields, one getter and setter per field.
 */
public interface com_brireto_realm_BusinessRealmProxyInterface {
    public int realmGet$flags();
    public void realmSet$flags(int value);
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
