/*
 * Declares getter and setter pairs for six Category fields. budget and rate are doubles, flags is
 * an int and type is a String.
 */
package io.realm;

/**
 * Accessor pairs for Category fields, one getter and setter per field.
 */
public interface com_brireto_realm_CategoryRealmProxyInterface {
    public double realmGet$budget();
    public void realmSet$budget(double value);
    public int realmGet$flags();
    public void realmSet$flags(int value);
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public double realmGet$rate();
    public void realmSet$rate(double value);
    public String realmGet$type();
    public void realmSet$type(String value);
}
