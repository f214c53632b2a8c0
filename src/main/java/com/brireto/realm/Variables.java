/*
 * Holds the per-user settings row in Realm, plus static helpers around it. toHashMap builds the
 * upload payload for User.PushUserEmitter, and first writes into Realm to fill a missing default
 * business or vehicle. getLive returns the stored copy and getCurrent the session's
 * SettingsVariables. Distances are kept in miles: the format helpers convert to kilometres for
 * display when distance_unit is "km", and the parse helpers convert input back. Each helper exists
 * for both Variables and SettingsVariables with the same rules.
 */
package com.brireto.realm;

import android.content.Context;

import com.brireto.R;
import com.brireto.library.DistanceUtils;
import com.brireto.model.SettingsVariables;
import com.brireto.server.BriretoSession;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class Variables extends RealmObject implements HasFlags {
    /**
     * Shared by the format and parse helpers. It groups thousands and keeps at most one fractional
     * digit, using the default locale's separators, so 1234.56 formats as "1,234.6" where commas
     * group.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.#");
    @PrimaryKey
    private long id;
    /**
     * PushUserEmitter treats 1 as changes awaiting upload and resets it to 0 once the server
     * accepts them.
     */
    private int flags;
    private String distance_unit;
    private String cash_unit;
    private Business default_business;
    private Vehicle default_vehicle;
    private String motd;
    private boolean banking_notification;
    private boolean trip_notification;
    private boolean auto_trip_tracking;

    /**
     * Defaults are miles, USD, an empty message and all toggles off; default_business and
     * default_vehicle stay null until toHashMap fills them.
     */
    public Variables() {
        this.setFlags(Constants.FLAG_DEFAULT);
        this.setDistance_unit("mi");
        this.setCash_unit("USD");
        this.setMotd("");
        this.setBanking_notification(false);
        this.setTrip_notification(false);
        this.setAuto_trip_tracking(false);
    }

    /**
     * Must run outside an open transaction, because it begins its own when a default is missing
     * and Realm allows no nested transactions. A missing default business or vehicle is replaced
     * by the first stored one and saved. If none exists, the field stays null and its key is left
     * out of the map.
     */
    public static HashMap<String, Object> toHashMap(Realm realm, Variables variables) {
        final HashMap<String, Object> map = new HashMap<>();
        map.put("distance_unit", variables.getDistance_unit());
        map.put("cash_unit", variables.getCash_unit());
        if (variables.getDefault_business() == null) {
            realm.beginTransaction();
            variables.setDefault_business(realm.where(Business.class).findFirst());
            realm.commitTransaction();
        }
        if (variables.getDefault_vehicle() == null) {
            realm.beginTransaction();
            variables.setDefault_vehicle(realm.where(Vehicle.class).findFirst());
            realm.commitTransaction();
        }
        if (variables.getDefault_business() != null) {
            map.put("default_business", Business.toHashMap(variables.getDefault_business()));
        }
        if (variables.getDefault_vehicle() != null) {
            map.put("default_vehicle", Vehicle.toHashMap(variables.getDefault_vehicle()));
        }
        map.put("motd", variables.getMotd());
        map.put("banking_notification", variables.isBanking_notification());
        map.put("trip_notification", variables.isTrip_notification());
        map.put("auto_trip_tracking", variables.isAuto_trip_tracking());
        return map;
    }

    /**
     * Returns the Realm-managed settings of the first User, so reads reflect later writes. With no
     * User, or on a Realm, index or null-pointer exception, it returns a new unmanaged Variables
     * with constructor defaults, whose changes are not stored.
     */
    public static Variables getLive(Realm realm) {
        Variables variables;
        try {
            User user = realm.where(User.class).findFirst();
            if (user != null) {
                variables = user.getVariables();
            } else {
                // no stored user, fall back to default variables
                variables = new Variables();
            }
        } catch (RealmException | IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
            variables = new Variables();
        }
        return variables;
    }

    /**
     * Reads the session's SettingsVariables, an object separate from the Realm row returned by
     * getLive.
     */
    public static SettingsVariables getCurrent(Context context) {
        return BriretoSession.getInstance(context).settingsVariables;
    }

    /**
     * Maps the unit code to a localized name; unknown codes give "?".
     */
    public static String getPrettyDistanceUnit(Variables variables, Context context) {
        switch (variables.getDistance_unit()) {
            case "mi":
                return context.getString(R.string.miles);
            case "km":
                return context.getString(R.string.kilometers);
            default:
                return "?";
        }
    }

    /**
     * distance is in miles: "mi" formats it unchanged and "km" converts it first. With one decimal
     * and half-even rounding, 2.25 mi in miles shows as "2.2". An unknown unit returns an empty
     * string, unlike the "?" from the unit-name helpers.
     */
    public static String getDistanceString(Variables variables, double distance) {
        switch (variables.getDistance_unit()) {
            case "mi":
                return DECIMAL_FORMAT.format(distance);
            case "km":
                return DECIMAL_FORMAT.format(DistanceUtils.miToKm(distance));
            default:
                return "";
        }
    }

    /**
     * This is the inverse of getDistanceString. Grouping separators of the format's locale are
     * stripped first and its decimal separator is read as a point, so "1,234.6" parses as 1234.6
     * where commas group. With the "km" unit the result is converted back to miles, so stored distances stay
     * in miles. Empty or unparsable input returns 0. Any unit other than "km" is treated as miles.
     */
    public static double getDistanceFromString(Variables variables, String distance) {
        if (!distance.isEmpty()) {
            try {
                double d = Double.parseDouble(normalizeDistance(distance));
                if (variables.getDistance_unit().equals("km")) {
                    d = DistanceUtils.kmToMi(d);
                }
                return d;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same output as the Variables overload, reading the unit from SettingsVariables.
     */
    public static String getDistanceString(SettingsVariables variables, double distance) {
        switch (variables.getDistance_unit()) {
            case "mi":
                return DECIMAL_FORMAT.format(distance);
            case "km":
                return DECIMAL_FORMAT.format(DistanceUtils.miToKm(distance));
            default:
                return "";
        }
    }

    /**
     * Same parsing rules as the Variables overload: grouping separators stripped, km converted to miles, and 0
     * on empty or bad input.
     */
    public static double getDistanceFromString(SettingsVariables variables, String distance) {
        if (!distance.isEmpty()) {
            try {
                double d = Double.parseDouble(normalizeDistance(distance));
                if (variables.getDistance_unit().equals("km")) {
                    d = DistanceUtils.kmToMi(d);
                }
                return d;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Uses the separators of DECIMAL_FORMAT's locale, and grouping must be stripped before the
     * decimal separator is swapped. Where grouping is '.' and decimal ',', "1.234,5" becomes
     * "1234,5" and then "1234.5". Swapping first would give "1.234.5", and stripping would then
     * leave "12345".
     */
    private static String normalizeDistance(String distance) {
        DecimalFormatSymbols symbols = DECIMAL_FORMAT.getDecimalFormatSymbols();
        return distance.replace(String.valueOf(symbols.getGroupingSeparator()), "")
                .replace(symbols.getDecimalSeparator(), '.');
    }

    /**
     * SettingsVariables overload with the same mapping and "?" fallback.
     */
    public static String getPrettyDistanceUnit(SettingsVariables variables, Context context) {
        switch (variables.getDistance_unit()) {
            case "mi":
                return context.getString(R.string.miles);
            case "km":
                return context.getString(R.string.kilometers);
            default:
                return "?";
        }
    }

    /**
     * Short localized unit labels, with "?" for unknown codes.
     */
    public static String getPrettyDistanceUnitShort(SettingsVariables variables, Context context) {
        switch (variables.getDistance_unit()) {
            case "mi":
                return context.getString(R.string.miles_abbreviation);
            case "km":
                return context.getString(R.string.kilometers_abbreviation);
            default:
                return "?";
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getDistance_unit() {
        return distance_unit;
    }

    public void setDistance_unit(String distance_unit) {
        this.distance_unit = distance_unit;
    }

    public String getCash_unit() {
        return cash_unit;
    }

    public void setCash_unit(String cash_unit) {
        this.cash_unit = cash_unit;
    }

    public Business getDefault_business() {
        return default_business;
    }

    public void setDefault_business(Business default_business) {
        this.default_business = default_business;
    }

    public Vehicle getDefault_vehicle() {
        return default_vehicle;
    }

    public void setDefault_vehicle(Vehicle default_vehicle) {
        this.default_vehicle = default_vehicle;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public boolean isBanking_notification() {
        return banking_notification;
    }

    public void setBanking_notification(boolean banking_notification) {
        this.banking_notification = banking_notification;
    }

    public boolean isTrip_notification() {
        return trip_notification;
    }

    public void setTrip_notification(boolean trip_notification) {
        this.trip_notification = trip_notification;
    }

    public boolean isAuto_trip_tracking() {
        return auto_trip_tracking;
    }

    public void setAuto_trip_tracking(boolean auto_trip_tracking) {
        this.auto_trip_tracking = auto_trip_tracking;
    }
}
