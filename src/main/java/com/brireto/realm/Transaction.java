/*
 * Models one transaction that Realm stores and that is exchanged with the server as JSON.
 * Instances come from the no-arg constructor, from a server JsonObject, or from mock. They leave
 * as a HashMap via createHashMap, as a JsonObject via toJsonObject, or as an Income via toIncome.
 * The Gson SerializedName keys, the map keys and the JsonObject keys are different sets, so vendor
 * appears under description, vendor or location depending on the path taken. Identity for equals
 * and hashCode is the id alone, and businessId is skipped by Realm.
 */
package com.brireto.realm;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.brireto.library.Utils;
import com.brireto.model.Account;
import com.brireto.server.API;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

@RealmClass
public class Transaction implements RealmModel, HasFlags {
    @PrimaryKey
    long id;
    double total;
    int flags;
    @SerializedName("category_name") String categoryName;


    @SerializedName("category_obj") Category categoryObj;
    @SerializedName("account_obj") Account accountObj;
    boolean hidden;
    /**
     * Gson maps the JSON description key onto vendor and the memo key onto description, so the
     * field names and wire names do not line up.
     */
    @SerializedName("description") String vendor;
    @SerializedName("post_date") String postDate;
    String institution;
    @SerializedName("memo") String description;

    /**
     * Realm ignores this field, so it is never persisted; both constructors set it to -1.
     */
    @Ignore
    private long businessId;

    /**
     * Date-only pattern that setDate writes into postDate, while mock formats its date with
     * API.SERVER_DATE_FORMAT instead.
     */
    public final static  transient SimpleDateFormat IN_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Starts from defaults: id 0, zero total, FLAG_DEFAULT flags, category name Unknown, no
     * category or account, empty strings and businessId -1.
     */
    public Transaction() {
        this.id = 0;
        this.total = 0;
        this.flags = Constants.FLAG_DEFAULT;
        this.categoryName = "Unknown";
        this.categoryObj = null;
        this.accountObj = null;
        this.hidden = false;
        this.vendor = "";
        this.postDate = "";
        this.institution = "";
        this.description = "";
        businessId = -1;
    }

    /**
     * Repeats the defaults and then overwrites some of them from the server object. The nested
     * category and account objects and the memo are not read, so they keep their defaults.
     */
    public Transaction(JsonObject jsonObject) {
        this.id = 0;
        this.total = 0;
        this.flags = Constants.FLAG_DEFAULT;
        this.categoryName = "Unknown";
        this.categoryObj = null;
        this.accountObj = null;
        this.hidden = false;
        this.vendor = "";
        this.postDate = "";
        this.institution = "";
        this.description = "";
        businessId = -1;
        // The total arrives as a string, so "12.50" becomes 12.5, while a non-numeric value such
        // as "abc" is logged and leaves the total at 0.
        try {
            this.total = Double.parseDouble(jsonObject.get("total").getAsString());
        }catch(NumberFormatException e) {
            e.printStackTrace();
            this.total = 0;
        }
        // These reads have no guard, so the object must carry id, category_name, hidden, location,
        // post_date and institution. A missing key makes get return null, and the chained call
        // then throws.
        this.id = jsonObject.get("id").getAsLong();
        this.categoryName = jsonObject.get("category_name").getAsString();
        this.hidden = jsonObject.get("hidden").getAsBoolean();
        this.vendor = jsonObject.get("location").getAsString();
        this.postDate = jsonObject.get("post_date").getAsString();
        this.institution = jsonObject.get("institution").getAsString();
    }

    /**
     * Builds a filled-in transaction with a linked category and account. Its id and the category
     * id come from a random UUID's int hash, so they fall within the int range; the category type
     * is the second entry of Category.TYPES.
     */
    public static Transaction mock(double totalIn) {
        Transaction t = new Transaction();
        t.setId((long) UUID.randomUUID().hashCode());
        t.setTotal(totalIn);
        t.setCategoryName("Mock Cat");
        Date date = Calendar.getInstance().getTime();
        t.setPostDate(API.SERVER_DATE_FORMAT.format(date));
        Category cat = new Category();
        cat.setName("Mock Cat");
        cat.setType(Category.TYPES[1]);
        cat.setId(UUID.randomUUID().hashCode());
        Account acc = new Account();
        acc.setAccountNickname("Mock");
        t.setAccountObj(acc);
        t.setCategoryObj(cat);
        t.setDescription("Mock description");
        t.setInstitution("Mock institution");
        t.setVendor("Mock vendor");

        return t;
    }

    public static void setDate(Transaction tr, Date date) {
        tr.setPostDate(IN_TIME_FORMAT.format(date));
    }

    /**
     * Builds a map with nested category and account maps, each null when the related object is
     * absent. The vendor goes under both description and vendor, and the description goes under
     * memo, matching the SerializedName keys.
     */
    public static HashMap<String, Object> createHashMap(Transaction transaction) {
        HashMap<String, Object> map = new HashMap<>();
        HashMap<String, Object> categoryMap = null;
        if(transaction.getCategoryObj() != null)
            categoryMap = Category.toHashMap(transaction.getCategoryObj());

        HashMap<String, Object> accountMap = null;
        if(transaction.getAccountObj() != null)
            accountMap = Account.creatHashMap(transaction.getAccountObj());

        map.put("total", transaction.getTotal());
        map.put("id", transaction.getId());
        map.put("category_name", transaction.getCategoryName());
        map.put("category_obj", categoryMap);
        map.put("account_obj", accountMap);
        map.put("hidden", transaction.isHidden());
        map.put("description", transaction.getVendor());
        map.put("vendor", transaction.getVendor());
        map.put("post_date", transaction.getPostDate());
        map.put("institution", transaction.getInstitution());
        map.put("memo", transaction.getDescription());
        return map;
    }

    /**
     * Writes the keys that the JsonObject constructor reads, with vendor under location, and adds
     * description. Category, account and flags are left out, and the method returns null if Gson
     * raises JsonIOException.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = null;
        try {
            jsonObject = new JsonObject();
            jsonObject.addProperty("total", this.total);
            jsonObject.addProperty("id", this.id);
            jsonObject.addProperty("category_name", categoryName);
            jsonObject.addProperty("hidden", hidden);
            jsonObject.addProperty("location", vendor);
            jsonObject.addProperty("post_date", postDate);
            jsonObject.addProperty("institution", institution);
            jsonObject.addProperty("description", this.description);

        }catch(JsonIOException e) {e.printStackTrace(); jsonObject = null;}
        return jsonObject;
    }


    public long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(long businessId) {
        this.businessId = businessId;
    }


    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this. flags = flags;
    }

    /**
     * Compares exactly with zero, so 0.0 and -0.0 both count as no total, while 0.001 counts as a
     * total.
     */
    public boolean hasTotal() {
        return getTotal() != 0;
    }

    /**
     * Two transactions are equal when their ids match, whatever their other fields hold, so two
     * unsaved instances with id 0 compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Transaction))
            return false;

        Transaction tr = (Transaction) o;
        return tr.getId() == this.getId();
    }

    /**
     * Parses postDate through Utils.dateFromServerString, so the result depends on postDate being
     * in the form that helper expects.
     */
    public Date getDate() {
        return Utils.dateFromServerString(getPostDate());
    }

    /**
     * Formats with the device's default locale currency, so 12.5 prints as $12.50 under US
     * English.
     */
    public String totalString() {
        NumberFormat currencyFormatter = NumberFormat
                .getCurrencyInstance(Locale.getDefault());
        return currencyFormatter.format((getTotal()));
    }

    /**
     * Copies the total, the vendor as the description, and the post date string into a new Income
     * whose id is fixed at 0.
     */
    public Income toIncome() {
        Income inc = new Income();
        inc.setTotal(this.getTotal());
        inc.setId(0);
        inc.setDescription(this.getVendor());
        inc.setDate(this.getPostDate());
        return inc;
    }
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }





    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Category getCategoryObj() {
        return categoryObj;
    }

    public void setCategoryObj(Category categoryObj) {
        this.categoryObj = categoryObj;
    }

    public Account getAccountObj() {
        return accountObj;
    }

    public void setAccountObj(Account accountObj) {
        this.accountObj = accountObj;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getPostDate() {
        return postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public String getInstitution() {
        return institution;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    @Override
    public int hashCode() {
        // Like equals, the hash depends on the id alone. Each long is folded into an int by xoring
        // its halves. For example, id 4294967298 (0x100000002) gives 0x100000003, which casts to 3.
        return (int) (getId() ^ (getId() >>> 32));
    }
}
