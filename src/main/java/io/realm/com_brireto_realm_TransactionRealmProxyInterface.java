/*
 * Declares paired Realm accessors for a transaction record's persisted fields. These are a long
 * id, text fields, links to a Category and an Account, a double total, a hidden switch and an int
 * flags value.
 */
package io.realm;

import com.brireto.model.Account;
import com.brireto.realm.Category;

public interface com_brireto_realm_TransactionRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$postDate();
    public void realmSet$postDate(String value);
    public String realmGet$vendor();
    public void realmSet$vendor(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$institution();
    public void realmSet$institution(String value);
    /**
     * The category is reachable both as the linked categoryObj and as the plain categoryName
     * string, and each has its own setter, so setting one does not change the other.
     */
    public Category realmGet$categoryObj();
    public void realmSet$categoryObj(Category value);
    public Account realmGet$accountObj();
    public void realmSet$accountObj(Account value);
    public double realmGet$total();
    public void realmSet$total(double value);
    public boolean realmGet$hidden();
    public void realmSet$hidden(boolean value);
    public String realmGet$categoryName();
    public void realmSet$categoryName(String value);
    public int realmGet$flags();
    public void realmSet$flags(int value);
}
