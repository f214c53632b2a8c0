/*
 * Declares the matched getter and setter pairs through which Realm reads and writes each persisted
 * field of a smart-match record. It covers the record's links to a receipt, a transaction, a
 * category and a business, its list of candidate receipts, and its scalar values.
 */
package io.realm;

import com.brireto.realm.Business;
import com.brireto.realm.Category;
import com.brireto.realm.Transaction;
import com.brireto.realm.UnclassifiedReceipt;

public interface com_brireto_realm_SmartMatchRealmProxyInterface {
    /**
     * The candidate receipts are held as a RealmList, so this setter replaces the whole list
     * rather than adding single entries.
     */
    public RealmList<UnclassifiedReceipt> realmGet$possibleReceipts();
    public void realmSet$possibleReceipts(RealmList<UnclassifiedReceipt> value);
    public long realmGet$id();
    public void realmSet$id(long value);
    public UnclassifiedReceipt realmGet$receipt();
    public void realmSet$receipt(UnclassifiedReceipt value);
    public Transaction realmGet$transaction();
    public void realmSet$transaction(Transaction value);
    public double realmGet$gst();
    public void realmSet$gst(double value);
    public double realmGet$hst();
    public void realmSet$hst(double value);
    public double realmGet$pst();
    public void realmSet$pst(double value);
    public String realmGet$who();
    public void realmSet$who(String value);
    public String realmGet$location();
    public void realmSet$location(String value);
    public String realmGet$date();
    public void realmSet$date(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public Category realmGet$category();
    public void realmSet$category(Category value);
    public Business realmGet$business();
    public void realmSet$business(Business value);
    public boolean realmGet$personal();
    public void realmSet$personal(boolean value);
    public int realmGet$flags();
    public void realmSet$flags(int value);
    /**
     * Both meeting ids are boxed Long, so unlike the primitive long id they can hold null when no
     * meeting is set.
     */
    public Long realmGet$proposedMeetingId();
    public void realmSet$proposedMeetingId(Long value);
    public Long realmGet$meetingId();
    public void realmSet$meetingId(Long value);
}
