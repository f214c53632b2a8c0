/*
 * Realm-stored contact with name, email, phone, thumbnail URI, an invited flag and flag bits,
 * modelled through the RealmModel interface with @RealmClass rather than by extending RealmObject.
 * Accessors route through the realmGet$/realmSet$ proxy methods, which here read and write the
 * fields. Equality and hashing use every field except thumbnailUri, so two contacts differing only
 * in thumbnail count as equal.
 */
package com.brireto.realm;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_brireto_realm_ContactRealmProxyInterface;

@RealmClass
public class Contact implements RealmModel, HasFlags, com_brireto_realm_ContactRealmProxyInterface {
    @PrimaryKey
    private long id;
    private String name;
    private String email;
    private String phoneNumber;
    private String thumbnailUri;
    private boolean isInvited;
    private int flags;

    /**
     * Fields start null, false and FLAG_DEFAULT; the id of 0 equals Constants.NO_ID.
     */
    public Contact() {
        this.id = 0;
        this.name = null;
        this.email = null;
        this.phoneNumber = null;
        this.thumbnailUri = null;
        this.isInvited = false;
        this.flags = Constants.FLAG_DEFAULT;
    }

    /**
     * Resets every field to the no-arg defaults first, then sets the four given values, so
     * thumbnailUri starts null, isInvited false and flags FLAG_DEFAULT.
     */
    public Contact(final long id, final String name, final String email, final String phoneNumber) {
        this.id = 0;
        this.name = null;
        this.email = null;
        this.phoneNumber = null;
        this.thumbnailUri = null;
        this.isInvited = false;
        this.flags = Constants.FLAG_DEFAULT;
        this.id = id;
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getEmail() {
        return realmGet$email();
    }

    public void setEmail(String email) {
        realmSet$email(email);
    }

    public String getPhoneNumber() {
        return realmGet$phoneNumber();
    }

    public void setPhoneNumber(String phoneNumber) {
        realmSet$phoneNumber(phoneNumber);
    }

    @Override
    public int getFlags() {
        return realmGet$flags();
    }

    @Override
    public void setFlags(int flags) {
        realmSet$flags(flags);
    }

    public String getThumbnailUri() {
        return realmGet$thumbnailUri();
    }

    public void setThumbnailUri(String thumbnailUri) {
        realmSet$thumbnailUri(thumbnailUri);
    }

    public boolean isInvited() {
        return realmGet$isInvited();
    }

    public void setInvited(boolean invited) {
        realmSet$isInvited(invited);
    }

    /**
     * Null checks come before isEmpty so short-circuiting avoids NullPointerException; true only
     * when both email and phone are non-null and non-empty.
     */
    public boolean hasEmailAndPhone() {
        return realmGet$email() != null && realmGet$phoneNumber() != null
                && !realmGet$email().isEmpty() && !realmGet$phoneNumber().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof rather than getClass lets a subclass instance with equal fields compare
        // equal.
        if (!(o instanceof Contact)) return false;

        Contact contact = (Contact) o;

        if (realmGet$id() != contact.realmGet$id()) return false;
        if (realmGet$flags() != contact.realmGet$flags()) return false;
        // Each string field is compared null-safely: two nulls match, a null against a value does
        // not.
        if (realmGet$name() != null ? !realmGet$name().equals(contact.realmGet$name()) : contact.realmGet$name() != null)
            return false;
        if (realmGet$email() != null ? !realmGet$email().equals(contact.realmGet$email()) : contact.realmGet$email() != null)
            return false;
        if (realmGet$isInvited() != contact.realmGet$isInvited()) return false;
        return realmGet$phoneNumber() != null ?
                realmGet$phoneNumber().equals(contact.realmGet$phoneNumber())
                : contact.realmGet$phoneNumber() == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves; for id 0x100000005 that gives
        // 0x100000004, which casts to int 4.
        int result = (int) (realmGet$id() ^ (realmGet$id() >>> 32));
        result = 31 * result + (realmGet$name() != null ? realmGet$name().hashCode() : 0);
        result = 31 * result + (realmGet$email() != null ? realmGet$email().hashCode() : 0);
        result = 31 * result + (realmGet$phoneNumber() != null ? realmGet$phoneNumber().hashCode() : 0);
        // Flags and isInvited join the hash because equals compares them, keeping equal contacts
        // at equal hashes.
        result = 31 * result + realmGet$flags();
        result = 31 * result + (realmGet$isInvited() ? 1 : 0);
        return result;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public int realmGet$flags() {
        return flags;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isInvited() {
        return isInvited;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$phoneNumber() {
        return phoneNumber;
    }

    @Override
    public String realmGet$thumbnailUri() {
        return thumbnailUri;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$flags(int flags) {
        this.flags = flags;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$isInvited(boolean isInvited) {
        this.isInvited = isInvited;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void realmSet$thumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
