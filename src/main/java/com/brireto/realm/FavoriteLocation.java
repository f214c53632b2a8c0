package com.brireto.realm;

import com.google.gson.JsonObject;
import com.brireto.server.API;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * A place the user went to or saved. Favorites are named by the user; other rows count how often
 * trips started or ended near them. Two locations are equal when their ids are.
 */
@RealmClass
public class FavoriteLocation implements RealmModel, HasFlags, Comparable<FavoriteLocation> {

    @PrimaryKey
    private long id;
    private String name;
    private String address;
    private long count;
    private boolean isFavorite;
    private int flags;
    private int priority;
    private double latitude;
    private double longitude;
    private long lastUsage;
    private String geohash;

    public boolean hasName() {
        return getName() != null && !getName().isEmpty();
    }

    public boolean hasAddress() {
        return getAddress() != null && !getAddress().isEmpty();
    }

    /**
     * The address when there is one, since the text is used as a trip's start or end, else the
     * name.
     */
    public String getDisplayString() {
        if (hasAddress()) return getAddress();
        return hasName() ? getName() : "";
    }

    /**
     * Uses the app's Gson, so the keys are the server's snake_case names.
     */
    public JsonObject toJsonObject() {
        return API.getInstance().gson.toJsonTree(this).getAsJsonObject();
    }

    /**
     * Favorites first, by name; then the others, most visited first.
     */
    @Override
    public int compareTo(FavoriteLocation other) {
        if (isFavorite() != other.isFavorite()) return isFavorite() ? -1 : 1;
        if (isFavorite()) return String.valueOf(getName()).compareToIgnoreCase(String.valueOf(other.getName()));
        return Long.compare(other.getCount(), getCount());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FavoriteLocation && ((FavoriteLocation) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        return (int) (getId() ^ (getId() >>> 32));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getLastUsage() {
        return lastUsage;
    }

    public void setLastUsage(long lastUsage) {
        this.lastUsage = lastUsage;
    }

    public String getGeohash() {
        return geohash;
    }

    public void setGeohash(String geohash) {
        this.geohash = geohash;
    }
}
