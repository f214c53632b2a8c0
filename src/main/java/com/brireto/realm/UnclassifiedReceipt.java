/*
 * Realm-stored receipt awaiting classification, declared through RealmModel and @RealmClass rather
 * than by extending RealmObject, with Gson names for the server's snake_case keys. Getters and
 * setters go through the realmGet$/realmSet$ accessors so Realm's proxy can intercept them on
 * managed objects. Static helpers detect email receipts and build the map of fields sent to the
 * server, while getFormattedCost and getJavaDate turn the stored strings into display currency and
 * a Date.
 */
package com.brireto.realm;

import com.google.gson.annotations.SerializedName;
import com.brireto.library.Utils;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.RealmClass;
import io.realm.com_brireto_realm_UnclassifiedReceiptRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@RealmClass
public class UnclassifiedReceipt implements RealmModel, com_brireto_realm_UnclassifiedReceiptRealmProxyInterface {

    private long id;
    private String date; // date of receipt
    private String created; // created date in server
    private String type; // type of receipt (Gas,Food, etc)
    /**
     * Stored as text; getFormattedCost parses it as a number for display.
     */
    private String cost;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("original_image_name")
    private String originalImageName;
    /**
     * Integer position pair mapped from x_coordinate and y_coordinate; createHashMap does not send
     * it.
     */
    @SerializedName("x_coordinate")
    private int xCoordinate;
    @SerializedName("y_coordinate")
    private int yCoordinate;

    // not added to the db or serialized
    @Ignore
    private transient String ocrText;

    /**
     * Both image fields start as empty strings rather than null, so isEmailReceipt and
     * createHashMap see "" on a fresh receipt; ocrText starts empty too, although Realm ignores it
     * and Gson skips transient fields.
     */
    public UnclassifiedReceipt(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$imageUrl("");
        realmSet$originalImageName("");

        ocrText = "";
    }

    public String getDate() { return realmGet$date(); }

    public void setDate(String date) { realmSet$date(date); }

    public String getCreated() { return realmGet$created(); }

    public void setCreated(String created) { realmSet$created(created); }

    public String getCost() { return realmGet$cost(); }

    public void setCost(String cost) { realmSet$cost(cost); }

    /**
     * A null cost shows as - - -; otherwise the text must parse as a double, which is formatted in
     * the device locale's currency, so "12.5" becomes $12.50 in a US locale.
     */
    public String getFormattedCost() {
        if (realmGet$cost() == null) {
            return "- - -";
        }
        double tempCost = Double.parseDouble(realmGet$cost());
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(tempCost);
    }

    public long getId() { return realmGet$id(); }

    public void setId(long id) { realmSet$id(id); }

    public String getType() { return realmGet$type(); }

    public void setType( String type) { realmSet$type(type); }

    public String getImageUrl() { return realmGet$imageUrl(); }

    public void setImageUrl( String imageUrl ) { realmSet$imageUrl(imageUrl); }

    public String getOriginalImageName() { return realmGet$originalImageName(); }

    public void setOriginalImageName( String originalImageName ) { realmSet$originalImageName(originalImageName); }

    public int getyCoordinate() { return realmGet$yCoordinate(); }

    public void setyCoordinate( int yCoordinate ) { realmSet$yCoordinate(yCoordinate); }

    public int getxCoordinate() { return realmGet$xCoordinate(); }

    public void setxCoordinate( int xCoordinate ) { realmSet$xCoordinate(xCoordinate); }

    /**
     * Parses the server-side created value, not the receipt date; any exception from that parse
     * gives null, so callers must handle a missing date.
     */
    public Date getJavaDate(){
        Date d;
        try {
            d = Utils.dateFromServerString(realmGet$created());
        } catch (Exception e){
            return null;
        }
        return d;
    }

    /**
     * True when the image URL contains email-receipt anywhere; a null receipt or a null URL gives
     * false, so the boxed Boolean returned is never null.
     */
    public static Boolean isEmailReceipt(UnclassifiedReceipt receipt){
        if(receipt != null && receipt.realmGet$imageUrl() != null) {
            if (receipt.realmGet$imageUrl().contains("email-receipt")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends id, date, type, cost and the two image fields under the server's key names; created,
     * the coordinates and ocrText are left out, and null values go in as nulls.
     */
    public static HashMap<String,Object> createHashMap(UnclassifiedReceipt r){
        HashMap<String,Object> data = new HashMap<>();
        data.put("id",r.realmGet$id());
        data.put("date",r.realmGet$date());
        data.put("type", r.realmGet$type());
        data.put("cost", r.getCost());
        data.put("image_url", r.realmGet$imageUrl());
        data.put("original_image_name", r.realmGet$originalImageName());

        return data;
    }

    /**
     * Plain field accessors; Realm's proxy overrides them for managed receipts.
     */
    public String realmGet$date() {
        return date;
    }
    public String realmGet$created() {
        return created;
    }
    public String realmGet$cost() {
        return cost;
    }
    public long realmGet$id() {
        return id;
    }
    public String realmGet$type() {
        return type;
    }
    public String realmGet$imageUrl() {
        return imageUrl;
    }
    public String realmGet$originalImageName() {
        return originalImageName;
    }
    public int realmGet$yCoordinate() {
        return yCoordinate;
    }
    public int realmGet$xCoordinate() {
        return xCoordinate;
    }

    public void realmSet$date(String date) {
        this.date = date;
    }
    public void realmSet$created(String created) {
        this.created = created;
    }
    public void realmSet$cost(String cost) {
        this.cost = cost;
    }
    public void realmSet$id(long id) {
        this.id = id;
    }
    public void realmSet$type(String type) {
        this.type = type;
    }
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public void realmSet$originalImageName(String originalImageName) {
        this.originalImageName = originalImageName;
    }
    public void realmSet$yCoordinate(int yCoordinate) {
        this.yCoordinate = yCoordinate;
    }
    public void realmSet$xCoordinate(int xCoordinate) {
        this.xCoordinate = xCoordinate;
    }
}
