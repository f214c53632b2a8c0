/*
 * Keeps a snapshot of a vehicle's id, flags and name, filled from a Vehicle or from the default
 * vehicle in Variables, and builds a new Vehicle from it with toVehicle. Read failures are
 * reported to the crash logger instead of thrown, so the constructors still return an object.
 */
package com.brireto.model;

import com.brireto.library.BriretoCrashLogger;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;

import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmException;

public class DefaultVehicle {

    private long id;
    /**
     * Defaults are id 0, flags 0 and an empty name, kept for any field not read before a failure.
     */
    private int flags;
    private String name = "";

    public DefaultVehicle(Variables vars) {
        // Id, flags and name are read in that order, so a failure on flags still keeps the id.
        try {
            id = vars.getDefault_vehicle().getId();
            flags = vars.getDefault_vehicle().getFlags();
            name = vars.getDefault_vehicle().getName();
        } catch (RealmError | RealmException | IllegalStateException | NullPointerException e) {
            BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Error setting id flags or name from to DefaultVehicle class from Variables");
            BriretoCrashLogger.INSTANCE.logException(e);
        }
    }

    public DefaultVehicle(Vehicle vehicle) {
        try {
            id = vehicle.getId();
            flags = vehicle.getFlags();
            name = vehicle.getName();
        } catch (RealmError | RealmException | IllegalStateException | NullPointerException e) {
            BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Error setting id flags or name from to DefaultVehicle class from Vehicle");
            BriretoCrashLogger.INSTANCE.logException(e);
        }
    }

    public Vehicle toVehicle() {
        Vehicle defVehicle = new Vehicle();
        defVehicle.setId(id);
        defVehicle.setName(name);
        defVehicle.setFlags(flags);
        return defVehicle;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
