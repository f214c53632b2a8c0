/*
 * Realm-stored spending category with an id, flag bits, name, type code, budget and rate. It can
 * be sent as a Parcel, exported as a string-keyed map, and tested for the TYPE_ME code. Accessors
 * pass through the realmGet$/realmSet$ proxy methods, which here touch the fields directly. The
 * Parcel constructor must read fields in the order writeToParcel writes them.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_brireto_realm_CategoryRealmProxyInterface;

import java.util.HashMap;

public class Category extends RealmObject implements HasFlags, Parcelable, com_brireto_realm_CategoryRealmProxyInterface {

    @PrimaryKey
    private long id;
    private int flags;
    private String name;
    private String type;
    private double budget;
    private double rate;

    public static final String TYPE_AU = "AU";
    public static final String TYPE_ME = "ME";
    public static final String TYPE_GE = "GE";
    /**
     * TYPES lists the codes in ME, GE, AU order, not declaration order; any index into this array
     * depends on that order.
     */
    public static final String[] TYPES = {TYPE_ME, TYPE_GE, TYPE_AU};

    /**
     * Only flags gets a default; name and type stay null and budget and rate stay 0.0 until set.
     */
    public Category() {
        this.flags = Constants.FLAG_DEFAULT;
    }

    /**
     * Budget and rate are boxed into the map as Double; a null name or type is stored as a null
     * value, which HashMap accepts.
     */
    public static HashMap<String, Object> toHashMap(final Category category) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", category.getId());
        data.put("name", category.getName());
        data.put("budget", category.getBudget());
        data.put("type", category.getType());
        data.put("rate", category.getRate());
        return data;
    }

    /**
     * Returns false for a null category and true only when its type equals TYPE_ME; a category
     * whose type was never set throws NullPointerException from equals.
     */
    public static boolean isMealsOrEntertainment(final Category category) {
        return (category != null) && category.getType().equals(TYPE_ME);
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

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public double getBudget() {
        return realmGet$budget();
    }

    public void setBudget(double budget) {
        realmSet$budget(budget);
    }

    public double getRate() {
        return realmGet$rate();
    }

    public void setRate(double rate) {
        realmSet$rate(rate);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeInt(getFlags());
        dest.writeString(getName());
        dest.writeString(getType());
        dest.writeDouble(getBudget());
        dest.writeDouble(getRate());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors the order in writeToParcel; the flags default is overwritten by the parcelled value.
     */
    private Category(Parcel in) {
        this.flags = Constants.FLAG_DEFAULT;
        setId(in.readLong());
        setFlags(in.readInt());
        setName(in.readString());
        setType(in.readString());
        setBudget(in.readDouble());
        setRate(in.readDouble());
    }

    /**
     * Lets Android rebuild Category instances from a Parcel through the private constructor.
     */
    public static Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public double realmGet$budget() {
        return budget;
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public double realmGet$rate() {
        return rate;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$budget(double budget) {
        this.budget = budget;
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

    @Override
    public void realmSet$rate(double rate) {
        this.rate = rate;

    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
}
