/*
 * Holds one expense as a Realm object and carries it between Android components as a Parcelable.
 * The static helpers each take an instance. getDate and setDate convert between Date and the
 * stored yyyy-MM-dd string. createHashMap builds the server field map. makeValid fills missing
 * date, business and category, and isValid names the first gap as a string resource. The no-arg
 * constructor seeds empty strings and lists, and the Parcel constructor calls it first so
 * readTypedList has lists to fill. writeToParcel and the Parcel constructor share one field order.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.brireto.R;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Realm-stored expense that also travels between Android components as a Parcelable. Receipts are
 * uploaded separately from the expense, so they are not part of the server map.
 */
public class Expense extends RealmObject implements HasFlags, Parcelable {

    /**
     * Primary key, so Realm holds at most one Expense per id; the same value is sent as "id" in
     * the server map.
     */
    @PrimaryKey
    private long id;
    /**
     * Starts at Constants.FLAG_DEFAULT and is read and written through the HasFlags methods.
     */
    private int flags;
    /**
     * total, gst, hst and pst are stored as separate amounts; nothing here adds them or checks
     * them against each other.
     */
    private double total;
    private double gst;
    private double hst;
    private double pst;
    /**
     * Kept as a yyyy-MM-dd string, not a Date; an empty or null value counts as unset for
     * makeValid and isValid.
     */
    private String date;
    private String description;
    private String who;
    private String location;
    private boolean personal;
    /**
     * Linked objects whose ids, not the objects, go into the server map.
     */
    private Category category_obj;
    private Business business_obj;
    /**
     * The constructor creates this list and trips empty, and a parcel read appends into them.
     */
    private RealmList<Receipt> receipt_objs;
    private RealmList<Trip> trips;

    /**
     * Dates are stored as strings such as "2020-01-31"; getDate and setDate go through this format.
     */
    public static final SimpleDateFormat IN_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returns the current time when the stored string cannot be parsed, including the empty string
     * the constructor sets.
     */
    public static Date getDate(Expense expense) {
        try {
            // parse reads from the start and ignores trailing text, and it is lenient, so a month
            // such as 13 rolls into the next year. The result is local midnight in the default
            // time zone.
            return IN_TIME_FORMAT.parse(expense.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached after a ParseException, so a bad string gives the current time rather than an
        // error.
        return new Date();
    }

    public static void setDate(Expense expense, Date date) {
        // Formatting keeps only the day in the default time zone, so a later getDate returns
        // midnight, not the original time of day.
        expense.setDate(IN_TIME_FORMAT.format(date));
    }

    /**
     * Category and business are sent by id; a missing one is left out of the map.
     */
    public static HashMap<String, Object> createHashMap(Expense expense) {
        // flags, receipt_objs and trips are never put in the map, while the amounts, text fields
        // and personal flag are always put.
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", expense.getId());
        map.put("total", expense.getTotal());
        map.put("gst", expense.getGst());
        map.put("hst", expense.getHst());
        map.put("pst", expense.getPst());
        map.put("date", expense.getDate());
        map.put("description", expense.getDescription());
        map.put("who", expense.getWho());
        map.put("location", expense.getLocation());
        map.put("personal", expense.isPersonal());
        if (expense.getCategory_obj() != null) map.put("category", expense.getCategory_obj().getId());
        if (expense.getBusiness_obj() != null) map.put("business", expense.getBusiness_obj().getId());
        return map;
    }

    /**
     * Fills in missing fields on the same object and returns it: today's date, the live default
     * business and the first category. If the object is managed by Realm, call this inside a write
     * transaction.
     */
    public static Expense makeValid(Realm realm, Expense expense) {
        // A null or empty date becomes today's date in yyyy-MM-dd.
        if (expense.getDate() == null || expense.getDate().isEmpty()) {
            setDate(expense, new Date());
        }
        if (expense.getBusiness_obj() == null) {
            // Takes the default business from the record that Variables.getLive returns for this
            // realm.
            expense.setBusiness_obj(Variables.getLive(realm).getDefault_business());
        }
        if (expense.getCategory_obj() == null) {
            // findFirst returns null when no Category exists, which leaves the field null for
            // isValid to report.
            expense.setCategory_obj(realm.where(Category.class).findFirst());
        }
        return expense;
    }

    /**
     * Returns a string resource id for the first missing field, checked as date, business,
     * category, then description. Returns 0 when nothing is missing.
     */
    public static int isValid(Expense expense) {
        // Checks run in a fixed order and stop at the first gap: an expense with no date and no
        // description returns validation_day_empty.
        if (expense.getDate() == null || expense.getDate().isEmpty()) {
            return R.string.validation_day_empty;
        } else if (expense.getBusiness_obj() == null) {
            return R.string.validation_business_empty;
        } else if (expense.getCategory_obj() == null) {
            return R.string.validation_category_empty;
        } else if (expense.getDescription() == null || expense.getDescription().isEmpty()) {
            return R.string.enter_expense_description;
        }
        // 0 is not a resource id, so callers can test the result against 0.
        return 0;
    }

    /**
     * Strings start as "" and the lists empty, rather than null.
     */
    public Expense() {
        // Every new Expense, including one rebuilt from a parcel, starts with the default flags.
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setDate("");
        this.setDescription("");
        this.setWho("");
        this.setLocation("");
        // These lists are unmanaged RealmLists until the object is copied into a realm.
        this.setReceipt_objs(new RealmList<>());
        this.setTrips(new RealmList<>());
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

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getGst() {
        return gst;
    }

    public void setGst(double gst) {
        this.gst = gst;
    }

    public double getHst() {
        return hst;
    }

    public void setHst(double hst) {
        this.hst = hst;
    }

    public double getPst() {
        return pst;
    }

    public void setPst(double pst) {
        this.pst = pst;
    }

    /**
     * Returns the raw stored string; the static getDate parses it.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWho() {
        return who;
    }

    public void setWho(String who) {
        this.who = who;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public Category getCategory_obj() {
        return category_obj;
    }

    public void setCategory_obj(Category category_obj) {
        this.category_obj = category_obj;
    }

    public Business getBusiness_obj() {
        return business_obj;
    }

    public void setBusiness_obj(Business business_obj) {
        this.business_obj = business_obj;
    }

    public RealmList<Receipt> getReceipt_objs() {
        return receipt_objs;
    }

    public void setReceipt_objs(RealmList<Receipt> receipt_objs) {
        this.receipt_objs = receipt_objs;
    }

    public RealmList<Trip> getTrips() {
        return trips;
    }

    public void setTrips(RealmList<Trip> trips) {
        this.trips = trips;
    }

    /**
     * Parcelable Stuff
     */

    private Expense(Parcel in) {
        // this() first creates the empty lists that readTypedList fills below.
        this();
        // Reads must follow writeToParcel field for field.
        this.setId(in.readLong());
        this.setFlags(in.readInt());
        this.setTotal(in.readDouble());
        this.setGst(in.readDouble());
        this.setHst(in.readDouble());
        this.setPst(in.readDouble());
        this.setDate(in.readString());
        this.setDescription(in.readString());
        this.setWho(in.readString());
        this.setLocation(in.readString());
        // personal travels as one byte, 1 or 0.
        this.setPersonal(in.readByte() != 0);
        // The class loaders let the parcel rebuild Business and Category; business comes before
        // category, as in the write order.
        this.setBusiness_obj(in.readParcelable(Business.class.getClassLoader()));
        this.setCategory_obj(in.readParcelable(Category.class.getClassLoader()));
        // readTypedList fills the existing lists through Receipt.CREATOR and Trip.CREATOR.
        in.readTypedList(this.getReceipt_objs(), Receipt.CREATOR);
        in.readTypedList(this.getTrips(), Trip.CREATOR);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that Expense(Parcel) reads back.
        dest.writeLong(this.getId());
        dest.writeInt(this.getFlags());
        dest.writeDouble(this.getTotal());
        dest.writeDouble(this.getGst());
        dest.writeDouble(this.getHst());
        dest.writeDouble(this.getPst());
        dest.writeString(this.getDate());
        dest.writeString(this.getDescription());
        dest.writeString(this.getWho());
        dest.writeString(this.getLocation());
        // Parcel has no boolean write here, so personal is stored as byte 1 or 0 and read back
        // with != 0.
        dest.writeByte((byte) (this.isPersonal() ? 1 : 0));
        dest.writeParcelable(this.getBusiness_obj(), flags);
        dest.writeParcelable(this.getCategory_obj(), flags);
        dest.writeTypedList(this.getReceipt_objs());
        dest.writeTypedList(this.getTrips());
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild an Expense from a parcel.
     */
    public static final Parcelable.Creator<Expense> CREATOR = new Parcelable.Creator<Expense>() {
        @Override
        public Expense createFromParcel(Parcel in) {
            return new Expense(in);
        }

        @Override
        public Expense[] newArray(int size) {
            // Returns an array of the given size with every slot null.
            return new Expense[size];
        }
    };
}
