/*
 * Stores a timestamped latitude and longitude pair in Realm, and can turn one into a JSONObject
 * holding only the coordinates.
 */
package com.brireto.realm;

import io.realm.RealmObject;

import java.util.HashMap;

import org.json.JSONObject;

public class LatLong extends RealmObject {
    private long time;
    private double lat;
    private double lon;

    /**
     * Only lat and lon are copied, so the stored time never appears in the JSON.
     */
    public static JSONObject toJsonObject(LatLong latLong) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("lat", latLong.getLat());
        map.put("lon", latLong.getLon());
        return new JSONObject(map);
    }

    /**
     * Realm builds objects through this public no-argument constructor, so every field starts at
     * zero.
     */
    public LatLong() {

    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLat() {
        return this.lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return this.lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
