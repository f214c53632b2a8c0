/*
 * Holds a transaction stored in Realm: a total, a post date string, an institution, a description,
 * a hidden flag, a linked Account, and a business and sales category referenced only by id. The
 * @SerializedName annotations map these fields to the JSON keys used when Gson reads or writes
 * them. The client name is not stored on this object: getClient and setClient go through the
 * linked Account's institution name. isComplete reports whether both the category and business ids
 * are set. toApiJson builds a reduced upload body, and toHashMap builds a fuller map. Parcel reads
 * and writes must keep the same order, and equality and hashing depend on the id alone.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.brireto.library.Utils;
import com.brireto.model.Account;
import com.brireto.ui.Classifiable;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@RealmClass
public class IncomeTransaction implements RealmModel, HasFlags, Classifiable, Parcelable {

    @PrimaryKey
    long id;
    double total;
    int flags;
    @SerializedName("account_obj")
    Account accountObj;
    @SerializedName("business")
    long businessId;
    @SerializedName("post_date")
    String postDate;
    String institution;
    String description;
    @Ignore
    String client;
    boolean hidden;
    long salesCatId;
    public static final transient SimpleDateFormat IN_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static void setDate(Transaction transaction, Date date) {
        transaction.postDate = IN_TIME_FORMAT.format(date);
    }

    public long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(long businessId) {
        this.businessId = businessId;
    }

    public String getClient() {
        return getAccountObj() != null ? getAccountObj().getInstitutionName() : "";
    }

    /**
     * When there is no Account, a new Account is created just to hold the name, so even
     * setClient("") leaves accountObj non-null.
     */
    public void setClient(String client) {
        if (getAccountObj() != null) {
            getAccountObj().setInstitutionName(client);
        } else {
            setAccountObj(new Account());
            getAccountObj().setInstitutionName(client);
        }
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Required by Classifiable. This class keeps no form state: isOnForm always returns false and
     * setOnForm discards its argument.
     */
    @Override
    public boolean isOnForm() {
        return false;
    }

    @Override
    public void setOnForm(boolean onForm) {
    }

    /**
     * Ids of 0 or below count as unset. For example, salesCatId 3 with businessId 0 gives false,
     * and both at 1 or above gives true.
     */
    @Override
    public boolean isComplete() {
        return this.getSalesCatId() > 0 && this.getBusinessId() > 0;
    }

    /**
     * The comparison is exact, so any non-zero total, negative ones included, counts as having a
     * total.
     */
    public boolean hasTotal() {
        return this.getTotal() != 0;
    }

    public Date getDate() {
        return Utils.dateFromServerString(this.getPostDate());
    }

    /**
     * The device's default locale decides the currency symbol and separators, so the same total
     * can print differently on different phones.
     */
    public String totalString() {
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(this.getTotal());
    }

    /**
     * Field names are renamed for the API: postDate is sent as "date" and salesCatId as
     * "category". The id, account, hidden flag and institution are not sent, and "origin" is
     * always the fixed value "android".
     */
    public JsonObject toApiJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("business", this.getBusinessId());
        jsonObject.addProperty("total", this.getTotal());
        jsonObject.addProperty("description", this.getDescription());
        jsonObject.addProperty("date", this.getPostDate());
        jsonObject.addProperty("category", this.getSalesCatId());
        jsonObject.addProperty("origin", "android");
        return jsonObject;
    }

    /**
     * The client field is set directly because setClient would create an Account, and this object
     * should start with accountObj null.
     */
    public IncomeTransaction() {
        this.setId(0);
        this.setTotal(0.0d);
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setAccountObj(null);
        this.setHidden(false);
        this.setPostDate("");
        this.setInstitution("");
        this.setDescription("");
        this.client = "";
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getTotal() {
        return this.total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public long getSalesCatId() {
        return salesCatId;
    }

    public void setSalesCatId(long salesCatId) {
        this.salesCatId = salesCatId;
    }

    public Account getAccountObj() {
        return this.accountObj;
    }

    public void setAccountObj(Account accountObj) {
        this.accountObj = accountObj;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getPostDate() {
        return this.postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public String getInstitution() {
        return this.institution;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The Account is reduced to its id, with 0 when none is linked. "date" holds the Date object
     * from getDate while "post_date" holds the raw string, and "client" comes from the Account's
     * institution name.
     */
    public static HashMap<String, Object> toHashMap(IncomeTransaction transaction) {
        HashMap<String, Object> map = new HashMap<>();
        // Fall back to a placeholder description and cap it at 255 characters
        String description = transaction.getDescription() != null && !transaction.getDescription().isEmpty() ? transaction.getDescription() : "Enter Description";
        if (description.length() > 255) description = description.substring(0, 255);
        long accountId = 0L;
        if (transaction.getAccountObj() != null) {
            accountId = transaction.getAccountObj().getId();
        }
        map.put("id", transaction.getId());
        map.put("total", transaction.getTotal());
        map.put("date", transaction.getDate());
        map.put("description", description);
        map.put("client", transaction.getClient());
        map.put("business", transaction.getBusinessId());
        map.put("account_obj", accountId);
        map.put("hidden", transaction.isHidden());
        map.put("post_date", transaction.getPostDate());
        map.put("institution", transaction.getInstitution());
        map.put("category", transaction.getSalesCatId());
        return map;
    }

    /**
     * Parcelable Stuff
     */


    private IncomeTransaction(Parcel in) {
        // Starts from the public constructor's defaults, then reads fields in the same order
        // writeToParcel writes them. Any change must be made on both sides.
        this.setId(0);
        this.setTotal(0.0d);
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setAccountObj(null);
        this.setHidden(false);
        this.setPostDate("");
        this.setInstitution("");
        this.setDescription("");
        this.client = "";
        this.setId(in.readLong());
        this.setFlags(in.readInt());
        this.setTotal(in.readDouble());
        this.setSalesCatId(in.readLong());
        this.setBusinessId(in.readLong());
        this.setAccountObj(in.readParcelable(Account.class.getClassLoader()));
        // The hidden flag travels as an int: 1 means true and anything else false, matching the
        // 1/0 written in writeToParcel.
        this.setHidden(in.readInt() == 1);
        this.setPostDate(in.readString());
        this.setInstitution(in.readString());
        this.setDescription(in.readString());
        // The client is read last and goes through setClient. A transaction sent without an
        // Account therefore arrives with a new Account whose institution name is "".
        this.setClient(in.readString());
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
        dest.writeLong(this.getSalesCatId());
        dest.writeLong(this.getBusinessId());
        dest.writeParcelable(this.getAccountObj(), flags);
        dest.writeInt(this.isHidden() ? 1 : 0);
        dest.writeString(this.getPostDate());
        dest.writeString(this.getInstitution());
        dest.writeString(this.getDescription());
        dest.writeString(this.getClient());
    }

    public static final Parcelable.Creator<IncomeTransaction> CREATOR = new Parcelable.Creator<IncomeTransaction>() {
        @Override
        public IncomeTransaction createFromParcel(Parcel in) {
            return new IncomeTransaction(in);
        }

        @Override
        public IncomeTransaction[] newArray(int size) {
            return new IncomeTransaction[size];
        }
    };

    /**
     * Only the id is compared, so two transactions not yet given an id (both 0) are equal even if
     * every other field differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IncomeTransaction)) return false;
        IncomeTransaction other = (IncomeTransaction) obj;
        return other.getId() == this.getId();
    }

    /**
     * Like equals, the hash depends on the id alone, folded to an int with x ^ (x >>> 32), so an
     * id of 5 gives 5.
     */
    @Override
    public int hashCode() {
        return (int) (getId() ^ (getId() >>> 32));
    }
}
