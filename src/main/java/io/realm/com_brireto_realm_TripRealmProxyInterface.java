/*
 * Declares paired Realm accessors for a trip record's persisted fields. These are a long id, a
 * double distance, addresses, a description, audio and a date as strings, links to a Business and
 * a Vehicle, three boolean switches, a type, gps_points and int flags.
 */
package io.realm;

import com.brireto.realm.Business;
import com.brireto.realm.Vehicle;

public interface com_brireto_realm_TripRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    /**
     * The Business and Vehicle values are object links set through business_obj and vehicle_obj,
     * while the addresses, date and gps_points are plain strings.
     */
    public Business realmGet$business_obj();
    public void realmSet$business_obj(Business value);
    public double realmGet$distance();
    public void realmSet$distance(double value);
    public String realmGet$starting_address();
    public void realmSet$starting_address(String value);
    public String realmGet$ending_address();
    public void realmSet$ending_address(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$audio();
    public void realmSet$audio(String value);
    public String realmGet$date();
    public void realmSet$date(String value);
    /**
     * personal, roundTrip and processed are independent primitive booleans, so none of them can
     * hold null.
     */
    public boolean realmGet$personal();
    public void realmSet$personal(boolean value);
    public boolean realmGet$roundTrip();
    public void realmSet$roundTrip(boolean value);
    public Vehicle realmGet$vehicle_obj();
    public void realmSet$vehicle_obj(Vehicle value);
    public boolean realmGet$processed();
    public void realmSet$processed(boolean value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$gps_points();
    public void realmSet$gps_points(String value);
    public int realmGet$flags();
    public void realmSet$flags(int value);
}
