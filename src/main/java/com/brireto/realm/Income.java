/*
 * Stores one income record in Realm, with a total, three tax amounts, a date kept as a yyyy-MM-dd
 * string, a description, a client name and links to a SalesCategory and a Business. The static
 * helpers work on a given instance. makeValid fills a missing date, business or category from the
 * Realm, and isValid reports the first field still missing as a string resource id. toHashMap
 * flattens the record into a map that replaces the two linked objects with their ids, so it needs
 * both links set. Instances also travel between Android components as Parcelables, which requires
 * writeToParcel and the private Parcel constructor to use the same field order.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.brireto.R;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@RealmClass
@SuppressWarnings("WeakerAccess")
public class Income implements RealmModel, HasFlags, Parcelable {

    @PrimaryKey
    private long id;
    private int flags;
    private double total;
    private String date;
    private String description;
    private String client;
    private SalesCategory category_obj;
    private Business business_obj;
    private double gst;
    private double hst;
    private double pst;

    /**
     * Used by both getDate and setDate, so the stored string always carries a four-digit year,
     * month and day joined by hyphens, and no time of day.
     */
    public static final SimpleDateFormat IN_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Parses the stored string back into a Date. Any ParseException, including the one thrown for
     * the empty string the constructor sets, is printed and replaced by the current time, so
     * callers cannot tell an unparseable date from today.
     */
    public static Date getDate(Income income) {
        try {
            return IN_TIME_FORMAT.parse(income.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date();
    }

    /**
     * Formatting through IN_TIME_FORMAT drops the time of day, so a later getDate returns midnight
     * of that day.
     */
    public static void setDate(Income income, Date date) {
        income.setDate(IN_TIME_FORMAT.format(date));
    }

    /**
     * The related objects are sent as their ids, so both category_obj and business_obj must be
     * non-null here, for example after makeValid has run and isValid has returned 0.
     */
    public static HashMap<String, Object> toHashMap(Income income) {
        HashMap<String, Object> map = new HashMap<>();
        // Fall back to a placeholder description and cap it at 255 characters
        String description = income.getDescription() != null && !income.getDescription().isEmpty() ? income.getDescription() : "Enter Description";
        // A 300-character description is cut to its first 255 characters. A null or empty one has
        // already become the placeholder, so the "description" key is never empty.
        if (description.length() > 255) description = description.substring(0, 255);
        map.put("id", income.getId());
        map.put("total", income.getTotal());
        map.put("gst", income.getGst());
        map.put("hst", income.getHst());
        map.put("pst", income.getPst());
        map.put("date", income.getDate());
        map.put("description", description);
        map.put("client", income.getClient());
        map.put("category", income.getCategory_obj().getId());
        map.put("business", income.getBusiness_obj().getId());
        return map;
    }

    /**
     * Changes the given instance in place and returns that same instance, filling only the fields
     * that are missing. If the income is managed by Realm, this must run inside a write
     * transaction.
     */
    public static Income makeValid(Realm realm, Income income) {
        if (income.getDate() == null || income.getDate().isEmpty()) {
            setDate(income, new Date());
        }
        if (income.getBusiness_obj() == null) {
            income.setBusiness_obj(Variables.getLive(realm).getDefault_business());
        }
        // The category is filled only when at least one SalesCategory exists. With none in the
        // Realm it stays null, and isValid will still report it.
        if (income.getCategory_obj() == null && realm.where(SalesCategory.class).count() > 0) {
            income.setCategory_obj(realm.where(SalesCategory.class).findFirst());
        }
        return income;
    }

    /**
     * Checks in a fixed order (date, then business, then category) and returns the message id of
     * the first failure, or 0 when all three are present. Total, taxes and description are not
     * checked.
     */
    public static int isValid(Income income) {
        if (income.getDate() == null || income.getDate().isEmpty()) {
            return R.string.validation_day_empty;
        } else if (income.getBusiness_obj() == null) {
            return R.string.validation_business_empty;
        } else if (income.getCategory_obj() == null) {
            return R.string.validation_category_empty;
        }
        return 0;
    }

    /**
     * Strings start as "" rather than null. An empty date still counts as missing to isValid and
     * makeValid.
     */
    public Income() {
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setDate("");
        this.setDescription("");
        this.setClient("");
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public double getTotal() {
        return this.total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getClient() {
        return this.client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public SalesCategory getCategory_obj() {
        return this.category_obj;
    }

    public void setCategory_obj(SalesCategory category_obj) {
        this.category_obj = category_obj;
    }

    public Business getBusiness_obj() {
        return this.business_obj;
    }

    public void setBusiness_obj(Business business_obj) {
        this.business_obj = business_obj;
    }

    public double getGst() {
        return this.gst;
    }

    public void setGst(double gst) {
        this.gst = gst;
    }

    public double getHst() {
        return this.hst;
    }

    public void setHst(double hst) {
        this.hst = hst;
    }

    public double getPst() {
        return this.pst;
    }

    public void setPst(double pst) {
        this.pst = pst;
    }

    /**
     * Parcelable Stuff
     */


    private Income(Parcel in) {
        // Start from the same empty defaults as the public constructor.
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setDate("");
        this.setDescription("");
        this.setClient("");
        // Reads must follow writeToParcel's order exactly: id, flags, total, gst, hst, pst,
        // client, date, description, business, category. Any change on one side shifts every later
        // value.
        this.setId(in.readLong());
        this.setFlags(in.readInt());
        this.setTotal(in.readDouble());
        this.setGst(in.readDouble());
        this.setHst(in.readDouble());
        this.setPst(in.readDouble());
        this.setClient(in.readString());
        this.setDate(in.readString());
        this.setDescription(in.readString());
        // Business and category are read as nested Parcelables. Parcel keeps a null written by
        // writeParcelable, so an income sent without links comes back without them.
        Business business = in.readParcelable(Business.class.getClassLoader());
        SalesCategory category = in.readParcelable(SalesCategory.class.getClassLoader());
        this.setBusiness_obj(business);
        this.setCategory_obj(category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeInt(this.getFlags());
        dest.writeDouble(this.getTotal());
        dest.writeDouble(this.getGst());
        dest.writeDouble(this.getHst());
        dest.writeDouble(this.getPst());
        dest.writeString(this.getClient());
        dest.writeString(this.getDate());
        dest.writeString(this.getDescription());
        dest.writeParcelable(this.getBusiness_obj(), flags);
        dest.writeParcelable(this.getCategory_obj(), flags);
    }

    /**
     * Android uses this creator to rebuild an Income from a Parcel through the private
     * constructor, and to allocate typed arrays.
     */
    public static final Parcelable.Creator<Income> CREATOR = new Parcelable.Creator<Income>() {
        @Override
        public Income createFromParcel(Parcel in) {
            return new Income(in);
        }

        @Override
        public Income[] newArray(int size) {
            return new Income[size];
        }
    };

}
