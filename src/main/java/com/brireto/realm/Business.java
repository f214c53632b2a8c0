/*
 * Realm-stored business record holding an id, flag bits and a name, which can also cross Android
 * component boundaries as a Parcel and be flattened into a string-keyed map. Public getters and
 * setters go through the realmGet$/realmSet$ methods of the proxy interface, which in this class
 * read and write the fields directly. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_brireto_realm_BusinessRealmProxyInterface;

import java.util.HashMap;

public class Business extends RealmObject implements HasFlags, Parcelable, com_brireto_realm_BusinessRealmProxyInterface {

    @PrimaryKey
    private long id;
    private int flags;
    private String name;


    /**
     * Name starts as empty rather than null, so toHashMap on a fresh instance takes the "My
     * Business" fallback instead of failing at isEmpty.
     */
    public Business() {
        this.flags = Constants.FLAG_DEFAULT;
        this.name = "";
    }

    /**
     * Reads long id, int flags, then name, matching the write order in writeToParcel; reordering
     * one side only would misread the stream.
     */
    private Business(Parcel in) {
        this.flags = Constants.FLAG_DEFAULT;
        this.name = "";
        setId(in.readLong());
        setFlags(in.readInt());
        setName(in.readString());
    }

    /**
     * Only id and name are exported and flags are left out; for example id 7 with an empty name
     * yields {id=7, name=My Business}, and a null name throws NullPointerException at isEmpty.
     */
    public static HashMap<String, Object> toHashMap(final Business business) {
        HashMap<String, Object> data = new HashMap<>();
        String businessName = business.getName().isEmpty() ?
                "My Business"
                : business.getName();
        data.put("id", business.getId());
        data.put("name", businessName);
        return data;
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public int getFlags() {
        return realmGet$flags();
    }

    public void setFlags(int flags) {
        realmSet$flags(flags);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeInt(getFlags());
        dest.writeString(getName());
    }

    public static final Parcelable.Creator<Business> CREATOR = new Parcelable.Creator<Business>() {
        public Business createFromParcel(Parcel in) {
            return new Business(in);
        }

        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    @Override
    public int realmGet$flags() {
        return flags;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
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
    public void realmSet$name(String name) {
        this.name = name;
    }
}
