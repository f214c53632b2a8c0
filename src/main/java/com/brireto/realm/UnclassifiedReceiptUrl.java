/*
 * Realm record pairing a receipt file URL with its text, accessed through realmGet$/realmSet$ so
 * Realm's proxy can redirect calls on managed objects.
 */
package com.brireto.realm;

import io.realm.RealmObject;
import io.realm.annotations.Required;
import io.realm.com_brireto_realm_UnclassifiedReceiptUrlRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class UnclassifiedReceiptUrl extends RealmObject
        implements com_brireto_realm_UnclassifiedReceiptUrlRealmProxyInterface {

    @Required
    private String fileUrl;
    private String receiptText;

    public UnclassifiedReceiptUrl(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Both fields begin as empty strings, so a new object holds no null before a setter runs.
        realmSet$fileUrl("");
        realmSet$receiptText("");
    }

    public String getFileUrl() { return realmGet$fileUrl(); }

    public void setFileUrl(String fileUrl) { realmSet$fileUrl(fileUrl); }

    public String getReceiptText() {
        return realmGet$receiptText();
    }

    public void setReceiptText(String receiptText) {
        realmSet$receiptText(receiptText);
    }

    public String realmGet$fileUrl() {
        return fileUrl;
    }
    public String realmGet$receiptText() {
        return receiptText;
    }
    public void realmSet$fileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
    public void realmSet$receiptText(String receiptText) {
        this.receiptText = receiptText;
    }
}
