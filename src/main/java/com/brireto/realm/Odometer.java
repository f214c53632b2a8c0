/*
 * Stores one distance reading for a vehicle and a year as a Realm object, and starts every new
 * instance with the default flags. The static toHashMap turns a record into a string-keyed map and
 * puts the linked vehicle's id in place of the vehicle.
 */
package com.brireto.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;

public class Odometer extends RealmObject implements HasFlags {

    /**
     * Flags are set here, so an instance made with new starts as FLAG_DEFAULT before any other
     * setter runs.
     */
    public Odometer() {
        this.setFlags(Constants.FLAG_DEFAULT);
    }

    @PrimaryKey
    private long id;
    private int flags;
    private Vehicle vehicle_obj;
    private int year;
    private double distance;

    /**
     * Puts four keys: vehicle, id, year and distance. Flags are left out. A record with no vehicle
     * still gets the vehicle key, set to 0L. For example, id 5 with no vehicle gives vehicle=0 and
     * id=5.
     */
    public static HashMap<String, Object> toHashMap(Odometer odometer) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("vehicle", odometer.getVehicle_obj() != null ? odometer.getVehicle_obj().getId() : 0L);
        hashMap.put("id", odometer.getId());
        hashMap.put("year", odometer.getYear());
        hashMap.put("distance", odometer.getDistance());

        return hashMap;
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

    public Vehicle getVehicle_obj() {
        return vehicle_obj;
    }

    public void setVehicle_obj(Vehicle vehicle_obj) {
        this.vehicle_obj = vehicle_obj;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
