/*
 * Realm-stored record of a trip that has not yet been classified, with static helpers that turn it
 * into a server-bound map, check whether its addresses are real text rather than coordinate
 * placeholders, read the end points of its GPS track and format its dates and money values. Each
 * public getter and setter goes through the realmGet$/realmSet$ accessors, so a managed Realm
 * proxy can send them to the database while an unmanaged instance just uses its fields.
 * IN_TIME_FORMAT, TIME_FORMAT and the currency format are shared static instances used in place,
 * whereas the server date format is cloned on each call.
 */
package com.brireto.realm;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.brireto.library.LatLngList;
import com.brireto.library.LatLngUtils;
import com.brireto.server.API;
import com.brireto.trip.service.TripService;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_brireto_realm_TripUnclassifiedRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TripUnclassified  extends RealmObject implements HasFlags,
        com_brireto_realm_TripUnclassifiedRealmProxyInterface {
    /**
     * Reads and writes the created value as minute-precision text with a literal T between date
     * and time, using the default locale and time zone.
     */
    public static final SimpleDateFormat IN_TIME_FORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm" );
    /**
     * 12-hour clock with an AM/PM marker, so 14:05 becomes 02:05 PM in an English locale.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat( "hh:mm a" );

    /**
     * US dollar formatting whatever the device locale is; used by getPotentialDeductionString.
     */
    public static final NumberFormat potentialDeductionFormat = NumberFormat.getCurrencyInstance( Locale.US );

    /**
     * Realm primary key: at most one stored trip per id.
     */
    @PrimaryKey
    private long id;

    /**
     * Bit flags exposed through HasFlags; the constructor sets them to Constants.FLAG_DEFAULT.
     */
    private int flags;

    private String description;
    private double distance;

    /**
     * Gson maps the JSON key starting_address onto this field, and ending_address below works the
     * same way.
     */
    @SerializedName( "starting_address" )
    private String startingAddress;
    @SerializedName( "ending_address" )
    private String endingAddress;

    /**
     * Encoded GPS track, decoded and re-encoded through LatLngList by getGpsPoints and
     * setGpsPoints.
     */
    private String gps_points;
    private String map_image;
    private String created;
    private String voiceId;

    /**
     * When the instance is a Realm proxy, its object context is injected first so the setFlags
     * call below goes through a ready accessor; a plain instance skips that step.
     */
    public TripUnclassified() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.setFlags( Constants.FLAG_DEFAULT );
    }

    /**
     * Accessors delegate to realmGet$/realmSet$ rather than touching fields, because Realm's
     * generated proxy overrides those methods to read and write the database for managed objects.
     */
    public long getId() { return this.realmGet$id(); }

    public void setId(long id) { this.realmSet$id(id); }

    @Override
    public int getFlags() { return this.realmGet$flags(); }

    @Override
    public void setFlags(int flags) { this.realmSet$flags(flags); }

    public String getDescription() { return this.realmGet$description(); }

    public void setDescription(String description) { this.realmSet$description(description); }

    public double getDistance() { return this.realmGet$distance(); }

    public void setDistance(double distance) { this.realmSet$distance(distance); }

    public String getStartingAddress() { return this.realmGet$startingAddress(); }

    public void setStartingAddress(String startingAddress) { this.realmSet$startingAddress(startingAddress); }

    public String getEndingAddress() { return this.realmGet$endingAddress(); }

    public void setEndingAddress(String endingAddress) { this.realmSet$endingAddress(endingAddress); }

    public String getGps_points() { return this.realmGet$gps_points(); }

    public void setGps_points(String gpsPoints) { this.realmSet$gps_points(gpsPoints); }

    public String getMap_image() { return this.realmGet$map_image(); }

    public void setMap_image(String mapImage) { this.realmSet$map_image(mapImage); }

    public String getCreated() { return this.realmGet$created(); }

    public void setCreated(String created) { this.realmSet$created(created); }

    public static class Builder {
        private String description = "";
        private String date = "";
        private Vehicle vehicle_obj;
        private Business business_obj;
    }

    /**
     * Builds the field map sent for a trip, replacing a null or empty description or address with
     * fixed placeholder text. Keys follow the server's snake_case names; flags, map_image and
     * voiceId are left out, and gps_points is passed as stored, null included.
     */
    public static HashMap<String,Object> toHashMap(TripUnclassified t){
        String description = "No description";
        if(t.getDescription() != null && !t.getDescription().isEmpty()){
            description = t.getDescription();
        }
        String startingAddress = "No start address";
        if(t.getStartingAddress() != null && !t.getStartingAddress().isEmpty()){
            startingAddress = t.getStartingAddress();
        }
        String endingAddress = "No end address";
        if(t.getEndingAddress() != null && !t.getEndingAddress().isEmpty()){
            endingAddress = t.getEndingAddress();
        }

        // A trip with no created value gets the current time, formatted as formatTripCreatedString
        // does, so the date key is never null or empty.
        String created;
        if(t.getCreated() != null && !t.getCreated().isEmpty()){
            created = t.getCreated();
        } else {
            Date now = new Date(System.currentTimeMillis());
            created = TripUnclassified.formatTripCreatedString(now);
        }
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("id",t.getId());
        map.put("distance",t.getDistance());
        map.put("description",description);
        map.put("date",created);
        map.put("starting_address",startingAddress);
        map.put("ending_address",endingAddress);
        map.put("gps_points", t.getGps_points());

        return map;
    }

    /**
     * True only when a start address exists and contains no coordinate placeholder; a null, empty
     * or coordinate-style address gives false.
     */
    public static boolean hasStartAddress(TripUnclassified t){
        if(t.realmGet$startingAddress() != null && !t.realmGet$startingAddress().isEmpty()){
            return addressNotLatLong(t.realmGet$startingAddress());
        }

        return false;
    }

    /**
     * Returns false when the text contains, anywhere, a pattern such as (Lat:45.5, Lon:-73.6);
     * find is used rather than matches, so surrounding text does not hide it. Both numbers need a
     * decimal point, so (Lat:45, Lon:-73) does not match and counts as a real address. The pattern
     * is recompiled on each call.
     */
    private static boolean addressNotLatLong(String address){
        String regex = "\\(Lat:-?\\d+\\.\\d+, Lon:-?\\d+\\.\\d+\\)";
        Pattern r = Pattern.compile(regex);
        Matcher m = r.matcher(address);
        if(m.find()){
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Same rule as hasStartAddress, applied to the ending address.
     */
    public static boolean hasEndAddress(TripUnclassified t){
        if(t.realmGet$endingAddress() != null && !t.realmGet$endingAddress().isEmpty()){
            return addressNotLatLong(t.realmGet$endingAddress());
        }
        return false;
    }

    /**
     * Returns what LatLngList derives from the stored track; getMergeDistance treats index 0 as
     * the first point, index 1 as the last, and null as having no usable points.
     */
    public static LatLng[] getFirstAndLastPoints(TripUnclassified t){
        return LatLngList.getFirstAndLastPoints(t.getGps_points());
    }

    /**
     * Clones the shared server date format so each call formats with its own instance;
     * formatTripCreatedString below produces the same text.
     */
    public static String formatTripDateString(Date date){
        SimpleDateFormat format = (SimpleDateFormat) API.SERVER_DATE_FORMAT.clone();
        return format.format(date);
    }

    public static String formatTripCreatedString(Date date){
        SimpleDateFormat format = (SimpleDateFormat) API.SERVER_DATE_FORMAT.clone();
        return format.format(date);
    }

    /**
     * Shortest gap if one trip were joined onto the other: t1's last point is compared to t2's
     * first, and t2's last to t1's first, and the smaller result is kept and scaled by 0.621371.
     * For gaps of 2 and 3 km the result is 2 × 0.621371 = 1.242742. Throws
     * IllegalArgumentException when either trip yields no point pair.
     */
    public static double getMergeDistance(TripUnclassified t1, TripUnclassified t2)
            throws IllegalArgumentException{
        LatLng[] t1FirstAndLast = TripUnclassified.getFirstAndLastPoints(t1);
        LatLng[] t2FirstAndLast = TripUnclassified.getFirstAndLastPoints(t2);

        if(t1FirstAndLast == null || t2FirstAndLast == null){
            throw new IllegalArgumentException("One of the trips provided contains either a null value or empty string for its points");
        }

        double distanceOne = TripService.getKmBetweenLocations(LatLngUtils.toLocation(t1FirstAndLast[1]),
                LatLngUtils.toLocation(t2FirstAndLast[0]));
        double distanceTwo = TripService.getKmBetweenLocations(LatLngUtils.toLocation(t2FirstAndLast[1]),
                LatLngUtils.toLocation(t1FirstAndLast[0]));
        double distance = (distanceOne <= distanceTwo) ? distanceOne : distanceTwo;

        // km to miles
        distance = distance*0.621371;
        return distance;
    }

    /**
     * Parses created with IN_TIME_FORMAT; a ParseException is logged and answered with the current
     * time rather than thrown.
     */
    public static Date getDate(TripUnclassified trip) {
        try {
            return IN_TIME_FORMAT.parse( trip.getCreated() );
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * A null date falls back to the current time before formatting.
     */
    public static String getTimeString(Date date) {
        if( date == null )
            date = new Date();

        return TIME_FORMAT.format( date );
    }

    /**
     * Stores the date at minute precision, so seconds are dropped; getDate reads the same format
     * back.
     */
    public static void setDate(TripUnclassified trip, Date date ) {
        trip.setCreated( IN_TIME_FORMAT.format( date ) );
    }

    /**
     * Decodes the stored track into a new LatLngList; setGpsPoints below stores the list's
     * compressed string form.
     */
    public static LatLngList getGpsPoints(TripUnclassified trip) {
        return new LatLngList( trip.getGps_points() );
    }

    public static void setGpsPoints(TripUnclassified trip, LatLngList list) {
        trip.setGps_points( list.toCompressedString() );
    }

    /**
     * Multiplies the stored distance by a fixed rate of 0.54 and formats the product as US
     * currency: a distance of 10 gives 5.4, shown as $5.40.
     */
    public static String getPotentialDeductionString(TripUnclassified trip) {
        double dollarsPerKm = 0.54;

        double distance = trip.getDistance();
        double potentialDeduction = distance * dollarsPerKm;

        return potentialDeductionFormat.format( potentialDeduction );
    }

    /**
     * These accessors just read and write the fields; Realm's proxy subclass overrides them for
     * managed objects, and voiceId can be reached only through them.
     */
    @Override
    public String realmGet$created() {
        return created;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public double realmGet$distance() {
        return distance;
    }

    @Override
    public String realmGet$endingAddress() {
        return endingAddress;
    }

    @Override
    public int realmGet$flags() {
        return flags;
    }

    @Override
    public String realmGet$gps_points() {
        return gps_points;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$map_image() {
        return map_image;
    }

    @Override
    public String realmGet$startingAddress() {
        return startingAddress;
    }

    @Override
    public String realmGet$voiceId() {
        return voiceId;
    }

    @Override
    public void realmSet$created(String created) {
        this.created = created;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$distance(double distance) {
        this.distance = distance;
    }

    @Override
    public void realmSet$endingAddress(String endingAddress) {
        this.endingAddress = endingAddress;
    }

    @Override
    public void realmSet$flags(int flags) {
        this.flags = flags;
    }

    @Override
    public void realmSet$gps_points(String gps_points) {
        this.gps_points = gps_points;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$map_image(String map_image) {
        this.map_image = map_image;
    }

    @Override
    public void realmSet$startingAddress(String startingAddress) {
        this.startingAddress = startingAddress;
    }

    @Override
    public void realmSet$voiceId(String voiceId) {
        this.voiceId = voiceId;
    }
}
