/*
 * Stores a vehicle as a Realm object that can also be passed between Android components as a
 * Parcel. toHashMap produces the id and name sent in the user settings payload.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;

public class Vehicle extends RealmObject implements HasFlags, Parcelable {
    @PrimaryKey
    private long id;
    private int flags;
    private String name;

    public Vehicle() {
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setName("Vehicle");
    }

    /**
     * Reads id, flags and name in the same order writeToParcel writes them (long, int, String), so
     * the two must change together. The result is a new object, not attached to any Realm.
     */
    private Vehicle(Parcel in) {
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setName("Vehicle");
        this.setId(in.readLong());
        this.setFlags(in.readInt());
        this.setName(in.readString());
    }

    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    /**
     * Sends only id and name; an empty name becomes "My Vehicle", and flags are not sent.
     */
    public static HashMap<String, Object> toHashMap(Vehicle vehicle) {
        HashMap<String, Object> retVal = new HashMap<>();

        final String name = vehicle.getName().isEmpty() ? "My Vehicle" : vehicle.getName();
        retVal.put("id", vehicle.getId());
        retVal.put("name", name);
        return retVal;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The Parcel flags argument is ignored; the int written is the object's own flags field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(getId());
        out.writeInt(getFlags());
        out.writeString(getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
