/*
 * Declares a getter and setter for each of the 16 Account fields, named realmGet$ and realmSet$
 * plus the field name. Reference fields such as business and user are plain long values, not
 * object links. Time fields such as created, modified and last_update are Strings.
 */
package io.realm;

/**
 * Accessor pairs for Account fields, one getter and setter per field.
 */
public interface com_brireto_model_AccountRealmProxyInterface {
    public String realmGet$accountId();
    public void realmSet$accountId(String value);
    public String realmGet$accountNickname();
    public void realmSet$accountNickname(String value);
    public String realmGet$accountNumber();
    public void realmSet$accountNumber(String value);
    public String realmGet$authenticationStatus();
    public void realmSet$authenticationStatus(String value);
    /**
     * business holds a number, not a Business object, so callers must look the business up
     * themselves.
     */
    public long realmGet$business();
    public void realmSet$business(long value);
    public String realmGet$created();
    public void realmSet$created(String value);
    public String realmGet$currencyCode();
    public void realmSet$currencyCode(String value);
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$institutionId();
    public void realmSet$institutionId(String value);
    public String realmGet$institutionLoginId();
    public void realmSet$institutionLoginId(String value);
    public String realmGet$institutionName();
    public void realmSet$institutionName(String value);
    /**
     * isLinkedWithBrireto is a String, not a boolean, so callers compare its text.
     */
    public String realmGet$isLinkedWithBrireto();
    public void realmSet$isLinkedWithBrireto(String value);
    public String realmGet$last_update();
    public void realmSet$last_update(String value);
    public String realmGet$modified();
    public void realmSet$modified(String value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public long realmGet$user();
    public void realmSet$user(long value);
}
