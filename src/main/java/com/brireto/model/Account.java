/*
 * Holds a bank account record both as a Realm model and as a Parcelable, and Gson reads the
 * server's JSON keys through the field annotations. Every public getter and setter goes through
 * the realmGet$ and realmSet$ methods. A Realm proxy subclass overrides those to serve managed
 * objects from the database, while a plain object uses its own fields. Timestamps are kept as the
 * server's text and parsed to Date through IN_TIME_FORMAT only when read. writeToParcel and the
 * Parcel constructor must keep the same field order, and creatHashMap builds a reduced map under
 * the server's key names.
 */
package com.brireto.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.brireto.server.API;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;
import io.realm.com_brireto_model_AccountRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@RealmClass
public class Account implements Parcelable, RealmModel, com_brireto_model_AccountRealmProxyInterface {

    /**
     * The clone gives this class its own parser with the server's pattern, so parse calls here do
     * not share API's SimpleDateFormat object. The clone itself is still one instance shared by
     * all accounts.
     */
    public static final transient SimpleDateFormat IN_TIME_FORMAT = (SimpleDateFormat) API.SERVER_DATE_FORMAT.clone();

    /**
     * Fields without SerializedName, such as status and the longs below, are matched by Gson under
     * their Java names, for example "last_update".
     */
    private String status;
    @SerializedName("account_nickname")
    private String accountNickname;
    @SerializedName("institution_name")
    private String institutionName;
    @SerializedName("authentication_status")
    private String authenticationStatus;
    @SerializedName("currency_code")
    private String currencyCode;
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("institution_login_id")
    private String institutionLoginId;
    @SerializedName("institution_id")
    private String institutionId;
    @SerializedName("account_number")
    private String accountNumber;
    /**
     * Stored as the text "true" or "false". isLinkedWithBrireto/setLinkedWithBrireto convert it to
     * and from a Boolean.
     */
    @SerializedName("linked_with_brireto")
    private String isLinkedWithBrireto;
    private long user;
    private long id;
    private long business;
    private String created;
    private String modified;
    private String last_update;


    /**
     * Realm builds managed objects as proxy subclasses, and for those this call attaches the
     * object context. For a plain Account the check is false and nothing happens.
     */
    public Account() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: twelve strings from status to last_update,
     * then user, id, one byte for the linked flag, and business. Swapping any two reads shifts
     * every later value into the wrong field.
     */
    protected Account (Parcel parcel) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.setStatus(parcel.readString());
        this.setAccountNickname(parcel.readString());
        this.setInstitutionName(parcel.readString());
        this.setAuthenticationStatus(parcel.readString());
        this.setCurrencyCode(parcel.readString());
        this.setAccountId(parcel.readString());
        this.setInstitutionLoginId(parcel.readString());
        this.setInstitutionId(parcel.readString());
        this.setAccountNumber(parcel.readString());
        this.setCreated(parcel.readString());
        this.setModified(parcel.readString());
        this.setLast_update(parcel.readString());
        this.setUser(parcel.readLong());
        this.setId(parcel.readLong());
        // Any nonzero byte becomes "true"; writeToParcel only ever writes 1 or 0.
        this.setLinkedWithBrireto(parcel.readByte() != 0);
        this.setBusiness(parcel.readLong());
    }

    /**
     * Builds a map using the server's key names. It carries only the ten descriptive fields, not
     * id, user, business or the timestamps. linked_with_brireto is sent as its raw string.
     */
    public static HashMap<String, Object> creatHashMap(Account account) {
        // HashMap keeps null values, so an unset field still appears as a key mapped to null.
        HashMap<String, Object> object = new HashMap<>();
        object.put("status", account.getStatus());
        object.put("account_nickname", account.getAccountNickname());
        object.put("institution_name", account.getInstitutionName());
        object.put("authentication_status", account.getAuthenticationStatus());
        object.put("currency_code", account.getCurrencyCode());
        object.put("account_id", account.getAccountId());
        object.put("institution_login_id", account.getInstitutionLoginId());
        object.put("institution_id", account.getInstitutionId());
        object.put("account_number", account.getAccountNumber());
        // This uses the raw text rather than isLinkedWithBrireto, so an unset flag is sent as null
        // instead of failing.
        object.put("linked_with_brireto", account.getIsLinkedWithBrireto());

        return object;
    }

    /**
     * Parcelable requires this to rebuild accounts. newArray returns an array of i null slots.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel parcel) {
            return new Account(parcel);
        }

        @Override
        public Account[] newArray(int i) {
            return new Account[i];
        }
    };

    /**
     * Only the exact text "true" gives true; "false", "TRUE" or "1" all give false. The stored
     * string must be non-null, because equals is called on it.
     */
    public Boolean isLinkedWithBrireto() {
        return realmGet$isLinkedWithBrireto().equals("true");
    }

    /**
     * Stores the text form that isLinkedWithBrireto reads. The argument is unboxed, so it must not
     * be null.
     */
    public void setLinkedWithBrireto(Boolean linkedWithBrireto) {
        if (linkedWithBrireto) realmSet$isLinkedWithBrireto("true");
        else realmSet$isLinkedWithBrireto("false");
    }

    /**
     * Shared by the date getters. Null text returns null, and so does text that IN_TIME_FORMAT
     * cannot parse, after its stack trace is printed.
     */
    private Date getDate(String date) {
        if (date == null) return null;
        try {
            return IN_TIME_FORMAT.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    public Date getCreated() {
        // The text is parsed on every call, so each call returns a new Date.
        return getDate(realmGet$created());
    }

    /**
     * Stores the text as-is without checking it, so a value in another format is kept, but
     * getCreated then returns null.
     */
    public void setCreated(String created) {
        realmSet$created(created);
    }

    public Date getModified() {
        return getDate(realmGet$modified());
    }

    public void setModified(String modified) {
        realmSet$modified(modified);
    }

    /**
     * Returns null when last_update is unset or not in the server format; getLast_update gives the
     * stored text.
     */
    public Date getLastUpdate() {
        return getDate(realmGet$last_update());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * The order must match the Parcel constructor. The linked flag is written through
     * isLinkedWithBrireto, so its string must be set before parceling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.realmGet$status());
        parcel.writeString(this.realmGet$accountNickname());
        parcel.writeString(this.realmGet$institutionName());
        parcel.writeString(this.realmGet$authenticationStatus());
        parcel.writeString(this.realmGet$currencyCode());
        parcel.writeString(this.realmGet$accountId());
        parcel.writeString(this.realmGet$institutionLoginId());
        parcel.writeString(this.realmGet$institutionId());
        parcel.writeString(this.realmGet$accountNumber());
        parcel.writeString(this.realmGet$created());
        parcel.writeString(this.realmGet$modified());
        parcel.writeString(this.realmGet$last_update());
        parcel.writeLong(this.realmGet$user());
        parcel.writeLong(this.realmGet$id());
        // Encodes the flag as 1 or 0 for the byte read in the Parcel constructor.
        parcel.writeByte((byte) (isLinkedWithBrireto()? 1:0));
        parcel.writeLong(this.realmGet$business());
    }

    public String getStatus() {
        return realmGet$status();
    }

    public void setStatus(String status) {
        realmSet$status(status);
    }

    public String getAccountNickname() {
        return realmGet$accountNickname();
    }

    public void setAccountNickname(String accountNickname) {
        realmSet$accountNickname(accountNickname);
    }

    public String getInstitutionName() {
        return realmGet$institutionName();
    }

    public void setInstitutionName(String institutionName) {
        realmSet$institutionName(institutionName);
    }

    public String getAuthenticationStatus() {
        return realmGet$authenticationStatus();
    }

    public void setAuthenticationStatus(String authenticationStatus) {
        realmSet$authenticationStatus(authenticationStatus);
    }

    public String getCurrencyCode() {
        return realmGet$currencyCode();
    }

    public void setCurrencyCode(String currencyCode) {
        realmSet$currencyCode(currencyCode);
    }

    public String getAccountId() {
        return realmGet$accountId();
    }

    public void setAccountId(String accountId) {
        realmSet$accountId(accountId);
    }

    public String getInstitutionLoginId() {
        return realmGet$institutionLoginId();
    }

    public void setInstitutionLoginId(String institutionLoginId) {
        realmSet$institutionLoginId(institutionLoginId);
    }

    public String getInstitutionId() {
        return realmGet$institutionId();
    }

    /**
     * Stores into institutionId; the parameter's name does not change which field is set.
     */
    public void setInstitutionId(String institutionLoginId) {
        realmSet$institutionId(institutionLoginId);
    }

    public String getAccountNumber() {
        return realmGet$accountNumber();
    }

    public void setAccountNumber(String accountNumber) {
        realmSet$accountNumber(accountNumber);
    }

    /**
     * Returns the raw stored string. isLinkedWithBrireto is the Boolean view of the same value.
     */
    public String getIsLinkedWithBrireto() {
        return realmGet$isLinkedWithBrireto();
    }

    /**
     * Sets the raw text with no check, so any value other than "true" reads back as false from
     * isLinkedWithBrireto.
     */
    public void setIsLinkedWithBrireto(String isLinkedWithBrireto) {
        realmSet$isLinkedWithBrireto(isLinkedWithBrireto);
    }

    public long getUser() {
        return realmGet$user();
    }

    public void setUser(long user) {
        realmSet$user(user);
    }

    public long getId() {
        return realmGet$id();
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public long getBusiness() {
        return realmGet$business();
    }

    public void setBusiness(long business) {
        realmSet$business(business);
    }

    public String getLast_update() {
        return realmGet$last_update();
    }

    public void setLast_update(String last_update) {
        realmSet$last_update(last_update);
    }

    /**
     * On an unmanaged object, the realmGet$ methods are plain field reads. The public getters call
     * them rather than the fields, so a proxy's overrides take effect.
     */
    @Override
    public String realmGet$accountId() {
        return accountId;
    }

    @Override
    public String realmGet$accountNickname() {
        return accountNickname;
    }

    @Override
    public String realmGet$accountNumber() {
        return accountNumber;
    }

    @Override
    public String realmGet$authenticationStatus() {
        return authenticationStatus;
    }

    @Override
    public long realmGet$business() {
        return business;
    }

    @Override
    public String realmGet$created() {
        return created;
    }

    @Override
    public String realmGet$currencyCode() {
        return currencyCode;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$institutionId() {
        return institutionId;
    }

    @Override
    public String realmGet$institutionLoginId() {
        return institutionLoginId;
    }

    @Override
    public String realmGet$institutionName() {
        return institutionName;
    }

    @Override
    public String realmGet$isLinkedWithBrireto() {
        return isLinkedWithBrireto;
    }

    @Override
    public String realmGet$last_update() {
        return last_update;
    }

    @Override
    public String realmGet$modified() {
        return modified;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public long realmGet$user() {
        return user;
    }

    /**
     * These are the only place the fields are assigned. The public setters and the Parcel
     * constructor reach the fields only through them.
     */
    @Override
    public void realmSet$accountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public void realmSet$accountNickname(String accountNickname) {
        this.accountNickname = accountNickname;
    }

    @Override
    public void realmSet$accountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @Override
    public void realmSet$authenticationStatus(String authenticationStatus) {
        this.authenticationStatus = authenticationStatus;
    }

    @Override
    public void realmSet$business(long business) {
        this.business = business;
    }

    @Override
    public void realmSet$created(String created) {
        this.created = created;
    }

    @Override
    public void realmSet$currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$institutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    @Override
    public void realmSet$institutionLoginId(String institutionLoginId) {
        this.institutionLoginId = institutionLoginId;
    }

    @Override
    public void realmSet$institutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    @Override
    public void realmSet$isLinkedWithBrireto(String isLinkedWithBrireto) {
        this.isLinkedWithBrireto = isLinkedWithBrireto;
    }

    @Override
    public void realmSet$last_update(String last_update) {
        this.last_update = last_update;
    }

    @Override
    public void realmSet$modified(String modified) {
        this.modified = modified;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$user(long user) {
        this.user = user;
    }

}
