/*
 * Keeps an editable copy of user settings read from a Realm Variables object: units, notification
 * switches, flags, and the default business and vehicle wrapped as DefaultBusiness and
 * DefaultVehicle. Setters change only this copy. save(realm) writes the defaults, flags and units
 * back to the live Variables in one transaction.
 */
package com.brireto.model;

import com.brireto.library.BriretoCrashLogger;
import com.brireto.realm.Business;
import com.brireto.realm.Constants;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

public class SettingsVariables {
    public String cash_unit = "USD";
    public String distance_unit = "mi";
    private DefaultBusiness defaultBusiness;
    private DefaultVehicle defaultVehicle;
    /**
     * The constructor does not read this from Variables, so it stays FLAG_DEFAULT until setFlags,
     * and save writes it over the stored flags.
     */
    private int flags=Constants.FLAG_DEFAULT;
    private boolean banking_notification = false;
    private boolean trip_notification = false;

    /**
     * A RealmException, IllegalStateException or NullPointerException during the reads leaves the
     * remaining fields at their defaults ("USD", "mi", false). The business and vehicle wrappers
     * are built outside the try, so errors there are not caught.
     */
    public SettingsVariables(Variables variables) {
        try {
            cash_unit = variables.getCash_unit();
            distance_unit = variables.getDistance_unit();
            banking_notification = variables.isBanking_notification();
            trip_notification = variables.isTrip_notification();
        }catch (RealmException | IllegalStateException | NullPointerException e){
        }
        defaultBusiness = new DefaultBusiness(variables);
        defaultVehicle = new DefaultVehicle(variables);
    }

    public String getCash_unit() {
        return cash_unit;
    }

    public void setCash_unit(String cash_unit) {
        this.cash_unit = cash_unit;
    }

    public String getDistance_unit() {
        return distance_unit;
    }

    public void setDistance_unit(String distance_unit) {
        this.distance_unit = distance_unit;
    }

    public DefaultBusiness getDefaultBusiness() {
        return defaultBusiness;
    }

    public void setDefaultBusiness(Business defaultBusiness) {
        this.defaultBusiness = new DefaultBusiness(defaultBusiness);
    }

    public void setDefaultBusiness(Variables variables) {
        this.defaultBusiness = new DefaultBusiness(variables);
    }

    public DefaultVehicle getDefaultVehicle() {
        return defaultVehicle;
    }

    public void setDefaultVehicle(Vehicle defaultVehicle) {
        this.defaultVehicle = new DefaultVehicle(defaultVehicle);
    }

    public void setDefaultVehicle(Variables variables) {
        this.defaultVehicle = new DefaultVehicle(variables);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isTrip_notification() {
        return trip_notification;
    }

    public void setTrip_notification(boolean trip_notification) {
        this.trip_notification = trip_notification;
    }

    public boolean isBanking_notification() {
        return banking_notification;
    }

    public void setBanking_notification(boolean banking_notification) {
        this.banking_notification = banking_notification;
    }

    /**
     * Business and Vehicle are looked up by the ids held in the wrappers, and findFirst gives null
     * for an id with no row, which is then stored as the default. The two try blocks are separate,
     * so a failure on the defaults is logged and the flags and units are still set. The finally
     * block commits whatever changed, even after an error.
     */
    public void save(Realm realm) {
        long businessId = defaultBusiness.getId();
        long vehicleId = defaultVehicle.getId();
        Variables variables = Variables.getLive(realm);

        realm.beginTransaction();
        try {
            Business business = realm.where(Business.class).equalTo("id", businessId).findFirst();
            Vehicle vehicle = realm.where(Vehicle.class).equalTo("id", vehicleId).findFirst();

            variables.setDefault_business(business);
            variables.setDefault_vehicle(vehicle);
        } catch (Exception e) {
            BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Error setting default business to business with id " + businessId + "setting default vehicle to vehicle with id " + vehicleId);
            BriretoCrashLogger.INSTANCE.logException(e);
        }
        try {
            variables.setFlags(flags);
            variables.setCash_unit(cash_unit);
            variables.setDistance_unit(distance_unit);
        } catch (Exception e) {
            BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Error setting flags, cash_unit or distance_unit");
            BriretoCrashLogger.INSTANCE.logException(e);
        } finally {
            realm.commitTransaction();
        }

    }

}
