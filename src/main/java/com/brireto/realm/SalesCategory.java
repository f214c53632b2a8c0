/*
 * A named sales category kept in Realm, with a deleted marker and flags. It can also be passed as
 * a Parcelable. A new instance starts with the default flags, an empty name and deleted set to
 * false. toHashMap writes id, name and deleted. The parcel copy also carries flags.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;

public class SalesCategory extends RealmObject implements HasFlags, Parcelable {
    public static final String TYPES[] = { "ME", "GE", "AU" };

    public SalesCategory(){
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setName("");
        this.setDeleted(false);
    }

    @PrimaryKey
    private long id;
    private int flags;
    private String name;
    private boolean deleted;

    /**
     * Puts three keys: id, name and deleted. Flags are not included. The deleted value goes into
     * the map as a boxed Boolean.
     */
    public static HashMap<String, Object> toHashMap(SalesCategory salesCategory) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("id", salesCategory.getId());
        hashMap.put("name", salesCategory.getName());
        hashMap.put("deleted", salesCategory.isDeleted());

        return hashMap;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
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
        // The deleted value is written as the int 1 or 0. The Parcel constructor reads it back by
        // comparing with 1, so any other int becomes false.
        dest.writeInt(isDeleted() ? 1 : 0);
    }

    public static Creator<SalesCategory> CREATOR = new Creator<SalesCategory>() {
        @Override
        public SalesCategory createFromParcel(Parcel source) {
            return new SalesCategory(source);
        }

        @Override
        public SalesCategory[] newArray(int size) {
            return new SalesCategory[size];
        }
    };

    /**
     * Runs this() first, then replaces the defaults with id, flags, name and deleted, read in the
     * same order writeToParcel wrote them.
     */
    private SalesCategory(Parcel parcel) {
        this();
        setId(parcel.readLong());
        setFlags(parcel.readInt());
        setName(parcel.readString());
        setDeleted(parcel.readInt() == 1);
    }
}
