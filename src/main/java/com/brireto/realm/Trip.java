/*
 * Trip is a journey record stored in Realm and passed between Android components as a Parcelable.
 * Its static helpers turn it into a server payload map, a multipart upload call with audio, a
 * short "from to" label and a deduction amount. Every public getter and setter goes through the
 * realmGet$/realmSet$ accessors at the end of the class, never touching a field directly. The date
 * is kept as a string in the server date format, and IN_TIME_FORMAT converts it to and from Date.
 * Factory methods build trips from unclassified records and fill gaps from the live Variables
 * defaults.
 */
package com.brireto.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.brireto.library.LatLngList;
import com.brireto.model.ClassifiableTrip;
import com.brireto.server.API;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_brireto_realm_TripRealmProxyInterface;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * A Trip is a journey from one point to another.
 * Requires additional info such as what the trip was used for and what vehicle and business it belongs to
 */

public class Trip extends RealmObject implements HasFlags, Parcelable, com_brireto_realm_TripRealmProxyInterface {

    /**
     * A clone of API.SERVER_DATE_FORMAT, so it uses the same pattern, but changes to this instance
     * do not reach the API's formatter; getDate(Trip) and setDate(Trip, Date) both use it, so
     * stored strings round-trip.
     */
    public static final SimpleDateFormat IN_TIME_FORMAT = getInTimeFormat();

    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.#");

    /**
     * Android needs this static CREATOR to rebuild a Trip from a Parcel; it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {

        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int output) {
            return new Trip[output];
        }
    };

    /**
     * Realm primary key; it stays 0 on trips built by the factory methods because none of them set
     * it, and toHashMap sends it as "id".
     */
    @PrimaryKey
    private long id;

    /**
     * Starts at Constants.FLAG_DEFAULT in both constructors and is read and written through the
     * HasFlags methods.
     */
    private int flags;
    private Business business_obj;
    private Vehicle vehicle_obj;
    private String description;
    private String date;
    private double distance;
    private String starting_address;
    private String ending_address;
    private String gps_points;
    private boolean personal;
    /**
     * Gson maps the JSON key "roundtrip" to this field, the same key toHashMap writes.
     */
    @SerializedName("roundtrip")
    private boolean roundTrip;
    /**
     * Holds one of the Trip.Type constants; both makeTrip overloads set Type.AUTO.
     */
    private String type;
    private boolean processed;
    private String audio;

    /**
     * Default constructor for Realm.
     */
    public Trip() {
        // Realm needs this no-arg constructor; it also sets the default flags and marks the trip
        // as not processed.
        super();
        setFlags(Constants.FLAG_DEFAULT);
        setProcessed(false);
    }

    private Trip(Parcel in) {
        // The defaults are set first and then overwritten by the values read from the parcel
        // below.
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setProcessed(false);
        // Fields are read in the order writeToParcel writes them
        this.setId(in.readLong());
        this.setFlags(in.readInt());
        // The Business class loader is passed so the nested Parcelable can be found and rebuilt;
        // the same is done for Vehicle on the next line.
        this.setBusiness_obj(in.<Business>readParcelable(Business.class.getClassLoader()));
        this.setVehicle_obj(in.<Vehicle>readParcelable(Vehicle.class.getClassLoader()));
        this.setDescription(in.readString());
        this.setDate(in.readString());
        this.setDistance(in.readDouble());
        this.setStarting_address(in.readString());
        this.setEnding_address(in.readString());
        this.setGps_points(in.readString());
        // Booleans travel as ints, so 1 reads as true and any other value reads as false, matching
        // the 1/0 written by writeToParcel.
        this.setPersonal(in.readInt() == 1);
        this.setRoundTrip(in.readInt() == 1);
        this.setType(in.readString());
        this.setAudio(in.readString());
        this.setProcessed(in.readInt() == 1);
    }

    /**
     * Gets Trip id.
     * @return Trip id
     */
    public long getId() {
        return realmGet$id();
    }

    /**
     * Sets Trip id.
     * @param id Trip id
     */
    public void setId(long id) {
        realmSet$id(id);
    }

    @Override
    public int getFlags() {
        return realmGet$flags();
    }

    @Override
    public void setFlags(int flags) {
        realmSet$flags(flags);
    }

    /**
     * Gets Business.
     * @return Business
     */
    public Business getBusiness_obj() {
        return realmGet$business_obj();
    }

    /**
     * Sets Business.
     * @param business Business
     */
    public void setBusiness_obj(Business business) {
        realmSet$business_obj(business);
    }

    /**
     * Gets Vehicle.
     * @return Vehicle
     */
    public Vehicle getVehicle_obj() {
        return realmGet$vehicle_obj();
    }

    /**
     * Sets Vehicle.
     * @param vehicle Vehicle
     */
    public void setVehicle_obj(Vehicle vehicle) {
        realmSet$vehicle_obj(vehicle);
    }

    /**
     * Gets description.
     * @return Trip description
     */
    public String getDescription() {
        return realmGet$description();
    }

    /**
     * Sets description.
     * @param description Trip description
     */
    public void setDescription(String description) {
        realmSet$description(description);
    }

    /**
     * Gets date.
     * @return Trip date
     */
    public String getDate() {
        return realmGet$date();
    }

    /**
     * Sets date.
     * @param date Trip date
     */
    public void setDate(String date) {
        realmSet$date(date);
    }

    /**
     * Gets distance.
     * @return Trip distance
     */
    public double getDistance() {
        return realmGet$distance();
    }

    /**
     * Sets distance.
     * @param distance Trip distance
     */
    public void setDistance(double distance) {
        realmSet$distance(distance);
    }

    /**
     * Gets starting address.
     * @return Trip starting address
     */
    public String getStarting_address() {
        return realmGet$starting_address();
    }

    /**
     * Sets starting address.
     * @param starting_address Trip starting address
     */
    public void setStarting_address(String starting_address) {
        realmSet$starting_address(starting_address);
    }

    /**
     * Gets ending address.
     * @return Trip ending address
     */
    public String getEnding_address() {
        return realmGet$ending_address();
    }

    /**
     * Sets ending address.
     * @param ending_address Trip ending address
     */
    public void setEnding_address(String ending_address) {
        realmSet$ending_address(ending_address);
    }

    /**
     * Gets GPS points.
     * @return Trip GPS points
     */
    public String getGps_points() {
        return realmGet$gps_points();
    }

    /**
     * Sets GPS points.
     * @param gps_points Trip GPS points
     */
    public void setGps_points(String gps_points) {
        realmSet$gps_points(gps_points);
    }

    public boolean isRoundTrip() {
        return realmGet$roundTrip();
    }

    public void setRoundTrip(boolean b) {
        realmSet$roundTrip(b);
    }

    /**
     * Checks if Trip is personal.
     * @return If Trip is personal
     */
    public boolean isPersonal() {
        return realmGet$personal();
    }

    /**
     * Sets Trip personal.
     * @param personal If Trip is personal
     */
    public void setPersonal(boolean personal) {
        realmSet$personal(personal);
    }

    /**
     * Gets type.
     * @return Trip type
     */
    public String getType() {
        return realmGet$type();
    }

    /**
     * Sets type.
     * @param type Trip type
     */
    public void setType(String type) {
        realmSet$type(type);
    }

    public boolean isProcessed() {
        return realmGet$processed();
    }

    public void setProcessed(boolean processed) {
        realmSet$processed(processed);
    }

    /**
     * Gets audio.
     * @return Trip audio
     */
    public String getAudio() {
        return realmGet$audio();
    }

    /**
     * Sets audio.
     * @param audio Trip audio
     */
    public void setAudio(String audio) {
        realmSet$audio(audio);
    }

    /**
     * Form a hashmap of this trip.
     * @param trip Trip to hash
     * @return Hashed trip
     */
    public static HashMap<String, Object> toHashMap(Trip trip) {
        Business business = trip.getBusiness_obj();
        Vehicle vehicle = trip.getVehicle_obj();

        // A missing business or vehicle is sent as -1 rather than left out of the map.
        long businessId = business != null  ? business.getId() : -1;
        long vehicleId = vehicle != null ? vehicle.getId() : -1;

        String tripDescription;
        // A null or empty description becomes "No Description" before the length check, so the map
        // never holds an empty description.
        if (trip.getDescription() == null || trip.getDescription().isEmpty()) {
            tripDescription = "No Description";
        } else {
            tripDescription = trip.getDescription();
        }
        // Cut to the first 255 chars, so a 300-char description is sent as chars 0 to 254 and
        // anything of 255 or fewer goes unchanged.
        if (tripDescription.length() > 255) {
            tripDescription = tripDescription.substring(0, 255);
        }

        String tripStartingAddress;
        if (trip.getStarting_address() == null || trip.getStarting_address().isEmpty()) {
            tripStartingAddress = "No start address";
        } else {
            tripStartingAddress = trip.getStarting_address();
        }

        String tripEndingAddress;
        if (trip.getEnding_address() == null || trip.getEnding_address().isEmpty()) {
            tripEndingAddress = "No end address";
        } else {
            tripEndingAddress = trip.getEnding_address();
        }

        HashMap<String, Object> wantedInfo = new HashMap<String, Object>();
        wantedInfo.put("id", trip.getId());
        wantedInfo.put("business", businessId);
        wantedInfo.put("vehicle", vehicleId);
        wantedInfo.put("description", tripDescription);
        wantedInfo.put("starting_address", tripStartingAddress);
        wantedInfo.put("ending_address", tripEndingAddress);
        // Unlike the description and addresses, gps_points, date and type go in as stored and may
        // be null.
        wantedInfo.put("gps_points", trip.getGps_points());
        wantedInfo.put("roundtrip", trip.isRoundTrip());
        wantedInfo.put("personal", trip.isPersonal());
        wantedInfo.put("date", trip.getDate());
        wantedInfo.put("distance", trip.getDistance());
        wantedInfo.put("type", trip.getType());
        return wantedInfo;
    }

    /**
     * Each call returns a fresh clone, so callers can change their copy without affecting
     * API.SERVER_DATE_FORMAT.
     */
    public static SimpleDateFormat getInTimeFormat() {
        return (SimpleDateFormat) API.SERVER_DATE_FORMAT.clone();
    }

    /**
     * Gets the date and time of this trip.
     * @param trip Trip
     * @return Date
     */
    public static Date getDate(Trip trip) {
        Date resp;
        try {
            // Parsing a null date string throws NullPointerException, which is caught along with
            // ParseException.
            resp = IN_TIME_FORMAT.parse(trip.getDate());
        } catch (NullPointerException | ParseException e) {
            e.printStackTrace();
            // On a null or unparseable date the current time is returned, so callers can't tell a
            // bad date from "now".
            resp = new Date();
        }
        return resp;
    }

    /**
     * Sets the date and time of this trip.
     * @param trip Trip
     * @param date Date
     */
    public static void setDate(Trip trip, Date date) {
        // Stores the date as a string in the IN_TIME_FORMAT pattern, the same one getDate(Trip)
        // parses.
        trip.setDate(IN_TIME_FORMAT.format(date));
    }

    /**
     * Gets a formatted to/from String for a trip
     * Example: Montreal to Toronto
     * @param trip The Trip
     * @return String
     */
    public static String getToFromString(Trip trip) {
        String returned;
        String starting_address = trip.getStarting_address();
        String ending_address = trip.getEnding_address();
        // Null addresses are treated as empty so the regex and split calls below always get a
        // string.
        if (starting_address == null) {
            starting_address = "";
        }
        if (ending_address == null) {
            ending_address = "";
        }
        // When neither address holds a letter (for example empty strings or bare numbers), they
        // are joined as given with " to " and the suffix logic is skipped.
        if (starting_address.matches("[^a-zA-Z]*") && ending_address.matches("[^a-zA-Z]*")) {
            returned = starting_address + " to " + ending_address;
        } else {
            // Splitting on single whitespace characters means repeated spaces yield empty tokens,
            // which the first two build loops below skip.
            String[] s1 = starting_address.split("[\\s]");
            String[] s2 = ending_address.split("[\\s]");

            // If no shared tail is found these stay at full length, so first and next take whole
            // addresses and last stays empty.
            int end_index_1 = s1.length;
            int end_index_2 = s2.length;

            boolean match = false;

            // Scans from the last token of the start address and, for each one, from the end of
            // the end address, looking for the first token pair that matches.
            for (int i = s1.length - 1; i >= 0; i--) {
                for (int j = s2.length - 1; j >= 0; j--) {
                    // Tokens are compared lowercased with commas removed; once a pair matches,
                    // both indexes step back while the words keep matching, so the end indexes
                    // mark where the shared tail begins.
                    while (i >= 0 && j >= 0 && s1[i].toLowerCase().replace(",", "").equals(s2[j].toLowerCase().replace(",", ""))) {
                        match = true;
                        i--;
                        j--;
                        // Set to i + 1 after the decrement, so the end index points at the first
                        // token of the shared tail and not at the token just before it.
                        end_index_1 = i + 1;
                        end_index_2 = j + 1;
                    }
                    // The search stops at the first shared tail it finds; later, shorter matches
                    // are never considered.
                    if (match) {
                        break;
                    }
                }
                if (match) {
                    break;
                }
            }

            // Worked example: "100 Main St, Montreal, QC" and "200 Oak Ave, Montreal, QC" share
            // "Montreal, QC", so both end indexes are 3, first is "100 Main St," and next is "200
            // Oak Ave,".
            String first = "";
            for (int i = 0; i < end_index_1; i++) {
                if (!s1[i].isEmpty()) {
                    first += s1[i] + " ";
                }
            }
            String next = "";
            for (int i = 0; i < end_index_2; i++) {
                if (!s2[i].isEmpty()) {
                    next += s2[i] + " ";
                }
            }
            // The shared tail is taken from the start address tokens, keeping its original case
            // and commas, here "Montreal, QC".
            String last = "";
            for (int i = end_index_1; i < s1.length; i++) {
                last += s1[i] + " ";
            }

            // An empty first part means the whole start address matched the tail, so "?" stands in
            // for it; next gets the same treatment below.
            if (first.isEmpty()) {
                first = "?";
            } else {
                first = first.trim();
                // The trailing comma left by the last kept token is removed, so "100 Main St,"
                // becomes "100 Main St".
                if (first.charAt(first.length() - 1) == ',') {
                    first = first.substring(0, first.length() - 1);
                }
            }
            if (next.isEmpty()) {
                next = "?";
            } else {
                next = next.trim();
                if (next.charAt(next.length() - 1) == ',') {
                    next = next.substring(0, next.length() - 1);
                }
            }
            if (!last.isEmpty()) {
                last = last.trim();
            }

            if (last.isEmpty()) {
                returned = first + " to " + next;
            } else {
                // For the example above this gives "100 Main St to 200 Oak Ave, Montreal, QC".
                returned = first + " to " + next + ", " + last;
            }
        }
        return returned;
    }

    /**
     * The route data, date and distance come from the unclassified record, and business, vehicle
     * and purpose come from the classification; roundTrip and id keep their defaults.
     */
    public static Trip makeTrip(ClassifiableTrip classifiable, TripUnclassified unclassified, boolean personal) {
        Trip trip = new Trip();
        trip.setGps_points(unclassified.getGps_points());
        trip.setDate(unclassified.getCreated());
        // The description is "Personal" only when personal is true and
        // classifiable.personalNullOrEmpty() returns true; in every other case it is the
        // classification's purpose.
        trip.setDescription(personal && classifiable.personalNullOrEmpty() ? "Personal" : classifiable.getPurpose());
        trip.setBusiness_obj(classifiable.getmBusiness());
        trip.setVehicle_obj(classifiable.getmVehicle());
        trip.setStarting_address(unclassified.getStartingAddress());
        trip.setEnding_address(unclassified.getEndingAddress());
        trip.setType(Type.AUTO);
        trip.setPersonal(personal);
        trip.setDistance(unclassified.getDistance());
        return trip;
    }

    /**
     * Same as the overload above, except the description comes from the unclassified record and
     * the business and vehicle are passed in directly.
     */
    public static Trip makeTrip(TripUnclassified unclassified, Business business, Vehicle vehicle, boolean personal) {
        Trip trip = new Trip();
        trip.setGps_points(unclassified.getGps_points());
        trip.setDate(unclassified.getCreated());
        trip.setDescription(unclassified.getDescription());
        trip.setBusiness_obj(business);
        trip.setVehicle_obj(vehicle);
        trip.setStarting_address(unclassified.getStartingAddress());
        trip.setEnding_address(unclassified.getEndingAddress());
        trip.setType(Type.AUTO);
        trip.setPersonal(personal);
        trip.setDistance(unclassified.getDistance());
        return trip;
    }

    /**
     * The new trip is dated now and gets the default business and vehicle from the live Variables
     * in the given realm; the other fields keep their constructor defaults.
     */
    public static Trip makeDefault(Realm realm) {
        Trip trip = new Trip();
        setDate(trip, new Date());
        trip.setBusiness_obj(Variables.getLive(realm).getDefault_business());
        trip.setVehicle_obj(Variables.getLive(realm).getDefault_vehicle());
        return trip;
    }

    /**
     * Wraps the stored GPS string in a new LatLngList on each call; the trip's string is not
     * changed.
     */
    public static LatLngList getGpsPoints(Trip trip) {
        return new LatLngList(trip.getGps_points());
    }

    /**
     * Fills in only what is missing (a null or empty date, a null business, a null vehicle) and
     * returns the same instance it was given.
     */
    public static Trip makeValid(Realm realm, Trip trip) {
        if (trip.getDate() == null || trip.getDate().isEmpty()) {
            setDate(trip, new Date());
        }
        if (trip.getBusiness_obj() == null) {
            trip.setBusiness_obj(Variables.getLive(realm).getDefault_business());
        }
        if (trip.getVehicle_obj() == null) {
            trip.setVehicle_obj(Variables.getLive(realm).getDefault_vehicle());
        }
        return trip;
    }

    public static String getPotentialDeductionString(Trip trip) {
        // Reads the distance through the raw accessor, which returns the same value as
        // getDistance().
        return getPotentialDeductionString(trip.realmGet$distance());
    }

    /** Gets a potential deduction from the distance
     * @param distance The distance
     * @return A String representing the potential amount saved
     */
    public static String getPotentialDeductionString(double distance) {
        // Multiplies the distance by 0.54 and formats the result with TripUnclassified's
        // formatter; for example, 100 becomes 54.0 before formatting.
        return TripUnclassified.potentialDeductionFormat.format(distance * 0.54);
    }

    /**
     * Builds the multipart parts and returns the Retrofit call without running it; the caller must
     * execute or enqueue it.
     */
    public static Call<Trip> createCallWithAudio(Trip trip, byte[] audio, String name, String purpose, String locale) throws IOException {
        // The audio bytes are sent as the "audio" file part with media type audio/wav and the
        // given file name.
        MultipartBody.Part audioPart = MultipartBody.Part.createFormData("audio", name, RequestBody.create(MediaType.parse("audio/wav"), audio));
        MultipartBody.Part purposePart = Trip.createStringPart("description", purpose);
        // Business and vehicle must both be set, since their ids are read without a null check;
        // running makeValid first supplies the defaults.
        MultipartBody.Part businessPart = Trip.createStringPart("business", trip.getBusiness_obj().getId() + "");
        MultipartBody.Part vehiclePart = Trip.createStringPart("vehicle", trip.getVehicle_obj().getId() + "");
        // The distance is sent in Java's double-to-string form, so 12.5 is sent as "12.5".
        MultipartBody.Part distancePart = Trip.createStringPart("distance", trip.getDistance() + "");
        // The origin field is fixed to "android" for every upload built here.
        MultipartBody.Part originPart = Trip.createStringPart("origin", "android");
        MultipartBody.Part datePart = Trip.createStringPart("date", trip.getDate());
        MultipartBody.Part gpsPointsPart = Trip.createStringPart("gps_points", trip.getGps_points());
        // The parts are passed by position, so their order here must match the parameter order of
        // createNewTripWithAudio.
        return API.getInstance().apiService.createNewTripWithAudio(locale, businessPart, vehiclePart, purposePart, datePart, distancePart, audioPart, originPart, gpsPointsPart);
    }

    /**
     * Creates a plain form field with no file name, used for each text part above.
     */
    private static MultipartBody.Part createStringPart(String key, String value) {
        return MultipartBody.Part.createFormData(key, value);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.realmGet$id());
        out.writeInt(this.realmGet$flags());
        // The parcel flags passed in are forwarded so the nested Business and Vehicle are written
        // with the same flags.
        out.writeParcelable(this.realmGet$business_obj(), flags);
        out.writeParcelable(this.realmGet$vehicle_obj(), flags);
        out.writeString(this.realmGet$description());
        out.writeString(this.realmGet$date());
        out.writeDouble(this.realmGet$distance());
        out.writeString(this.realmGet$starting_address());
        out.writeString(this.realmGet$ending_address());
        out.writeString(this.realmGet$gps_points());
        // Booleans are written as 1 or 0 because the constructor reads them back as ints.
        out.writeInt(this.realmGet$personal() ? 1 : 0);
        out.writeInt(this.realmGet$roundTrip() ? 1 : 0);
        out.writeString(this.realmGet$type());
        out.writeString(this.realmGet$audio());
        out.writeInt(this.realmGet$processed() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * These accessors read and write the plain fields on unmanaged objects; the getters and
     * setters above call them so that Realm's managed proxies can override them.
     */
    @Override
    public String realmGet$audio() {
        return audio;
    }

    @Override
    public Business realmGet$business_obj() {
        return business_obj;
    }

    @Override
    public String realmGet$date() {
        return date;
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
    public String realmGet$ending_address() {
        return ending_address;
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
    public boolean realmGet$personal() {
        return personal;
    }

    @Override
    public boolean realmGet$processed() {
        return processed;
    }

    @Override
    public boolean realmGet$roundTrip() {
        return roundTrip;
    }

    @Override
    public String realmGet$starting_address() {
        return starting_address;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public Vehicle realmGet$vehicle_obj() {
        return vehicle_obj;
    }

    @Override
    public void realmSet$audio(String audio) {
        this.audio = audio;
    }

    @Override
    public void realmSet$business_obj(Business business_obj) {
        this.business_obj = business_obj;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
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
    public void realmSet$ending_address(String ending_address) {
        this.ending_address = ending_address;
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
    public void realmSet$personal(boolean personal) {
        this.personal = personal;
    }

    @Override
    public void realmSet$processed(boolean processed) {
        this.processed = processed;
    }

    @Override
    public void realmSet$roundTrip(boolean roundTrip) {
        this.roundTrip = roundTrip;
    }

    @Override
    public void realmSet$starting_address(String starting_address) {
        this.starting_address = starting_address;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$vehicle_obj(Vehicle vehicle_obj) {
        this.vehicle_obj = vehicle_obj;
    }

    /**
     * String values stored in Trip.type; NONE is the empty string.
     */
    public static class Type {
        public static final String AUTO = "auto";
        public static final String MANUAL_ROUTE = "manualroute";
        public static final String MILEAGE = "mileage";
        public static final String TRACKED = "tracked";
        public static final String NONE = "";
    }

}
