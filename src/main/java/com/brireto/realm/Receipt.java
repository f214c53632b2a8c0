/*
 * Keeps a receipt attachment in Realm: a server id, an optional local path, a type and a size. It
 * is also a Parcelable, so it can pass between Android components. Two static helpers work out
 * where the file is. getUri tries the server id first, and getReceiptPath tries the local path
 * first. toJsonObject writes only id, type and size.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.brireto.server.ServerUrl;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;

import org.json.JSONObject;

public class Receipt extends RealmObject implements HasFlags, Parcelable {

    public Receipt() {
        // A new receipt has id -1. getUri treats any id that is not above zero as having no server
        // copy, and goes on to the path.
        this.setId(-1);
        this.setFlags(Constants.FLAG_DEFAULT);
    }

    @PrimaryKey
    long id;
    int flags;
    String path;
    String type;
    int size;

    public static JSONObject toJsonObject(Receipt receipt) {
        HashMap<String, Object> mappedReceipt = new HashMap<>();
        mappedReceipt.put("id", receipt.getId());
        mappedReceipt.put("type", receipt.getType());
        mappedReceipt.put("size", receipt.getSize());

        return new JSONObject(mappedReceipt);
    }

    /**
     * Tries three cases in order: an id above zero gives the download address, then a non-empty
     * path is returned, and otherwise the result is null. For example, id -1 with a null or empty
     * path returns null.
     */
    public static String getUri(Receipt receipt) {
        if(receipt.getId() > 0 ){
            return ServerUrl.of("https://app.receipts.example/rest/web/receipt/" + String.valueOf(receipt.getId()) + "/download");
        }else if (receipt.getPath() != null && !receipt.getPath().isEmpty()){
            return receipt.getPath();
        }
        return null;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Works in the opposite order to getUri. A non-empty path wins. Otherwise the download address
     * is built from the id, whatever its value, so id -1 with no path still gives an address that
     * ends in "/-1/download".
     */
    public static String getReceiptPath(Receipt receipt){

        String uri;
        if(receipt.getPath() != null && !receipt.getPath().isEmpty()){
            uri =  receipt.getPath();
        }else {
            String urlRest = ServerUrl.of("https://app.receipts.example/");
            String mappingPath = "rest/web/receipt/";
            uri = urlRest.concat(mappingPath)
                    .concat(receipt.getId()+"")
                    .concat("/download");
        }
        return uri;
    }

    // Parcelable implementation

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order id, flags, path, type, size, and the Parcel constructor
        // must read them back in exactly this order.
        dest.writeLong(getId());
        dest.writeInt(getFlags());
        dest.writeString(getPath());
        dest.writeString(getType());
        dest.writeInt(getSize());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel source) {
            return new Receipt(source);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };

    private Receipt(Parcel parcel) {
        // Runs the default constructor first, then replaces each field with the value read from
        // the parcel.
        this();
        setId(parcel.readLong());
        setFlags(parcel.readInt());
        setPath(parcel.readString());
        setType(parcel.readString());
        setSize(parcel.readInt());
    }

}
