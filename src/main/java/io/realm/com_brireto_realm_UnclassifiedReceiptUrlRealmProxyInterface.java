package io.realm;

/**
 * Accessor pairs for UnclassifiedReceiptUrl fields, one getter and setter per field.
 */
public interface com_brireto_realm_UnclassifiedReceiptUrlRealmProxyInterface {
    public String realmGet$fileUrl();
    public void realmSet$fileUrl(String value);
    public String realmGet$receiptText();
    public void realmSet$receiptText(String value);
}
