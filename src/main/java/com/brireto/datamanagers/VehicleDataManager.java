/*
 * Manages stored vehicles through the shared base data manager, which does the actual save and
 * delete using the server calls and the id and flag accessors supplied here. Before a save reaches
 * the base, the name must be non-empty, pass the name validation and not belong to another stored
 * vehicle. Before a delete, no trip may refer to the vehicle and it may not be the default
 * vehicle. Each refusal reports through the listener's onError with a key and a string resource,
 * and returns without calling the base.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.library.Validation;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.realm.Vehicle;
import com.brireto.server.API;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;

/**
 * Adds name rules and usage checks on top of the shared save and delete.
 */
public class VehicleDataManager extends BaseDataManager<Vehicle> {

    public VehicleDataManager(Context context) {
        super(Vehicle.class, context);
    }

    public VehicleDataManager(BaseContainedView baseContainedView) {
        super(Vehicle.class, baseContainedView);
    }

    public VehicleDataManager(Context context, Realm realm) {
        super(Vehicle.class, context, realm);
    }

    @Override
    protected long getId(Vehicle vehicle) {
        return vehicle.getId();
    }

    @Override
    protected void setId(Vehicle vehicle, long id) {
        vehicle.setId(id);
    }

    @Override
    protected int getFlags(Vehicle vehicle) {
        return vehicle.getFlags();
    }

    @Override
    protected void setFlags(Vehicle vehicle, int flags) {
        vehicle.setFlags(flags);
    }

    @Override
    protected Call<Void> getDeleteCall(Vehicle vehicle) {
        // The delete call authenticates with the token of the user currently stored in this
        // manager's Realm, not a user passed in.
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteVehicle(User.tokenString(user), vehicle.getId());
    }

    @Override
    protected Call<Vehicle> getCreateCall(Vehicle vehicle, HashMap<String, Object> serverMap, User user) {
        // Creation sends only the map built by createServerMap; the vehicle id is used only for
        // updates and deletes.
        return API.getInstance().apiService.createNewVehicle(User.tokenString(user), serverMap);
    }

    @Override
    protected Call<Vehicle> getUpdateCall(Vehicle vehicle, HashMap<String, Object> serverMap, User user) {
        return API.getInstance().apiService.updateVehicle(User.tokenString(user), vehicle.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Vehicle item) {
        return Vehicle.toHashMap(item);
    }

    @Override
    public void save(Vehicle item, final ActionListener<Vehicle> callback) {
        if (item.getName().isEmpty()) {
            callback.onError("validation_name_empty", R.string.validation_name_empty);
            return;
        }
        if (!Validation.isValidName(item.getName())) {
            callback.onError("validation_name_invalid", R.string.validation_name_invalid);
            return;
        }

        // The lookup is an exact match on the stored name, and finding the vehicle itself (same
        // id) is allowed. For example, saving vehicle 5 named "Van" finds vehicle 5 and passes,
        // while a new vehicle named "Van" with another id is rejected as taken.
        Vehicle alreadyUsed = query().equalTo("name", item.getName()).findFirst();

        if (alreadyUsed != null && alreadyUsed.getId() != item.getId()) {
            callback.onError("validation_name_taken", R.string.validation_name_taken);
            return;
        }

        super.save(item, callback);
    }

    /**
     * Refused while any trip refers to this vehicle, or when it is the default vehicle.
     */
    @Override
    public void delete(Vehicle vehicle, ActionListener<Void> listener) {
        // Counts trips whose vehicle_obj link has this id, using a trip manager on the same
        // context and Realm so the check reads the same data.
        long usages = new TripDataManager(mContext, mRealm).query()
                .equalTo("vehicle_obj.id", vehicle.getId())
                .count();

        if (usages > 0) {
            listener.onError("usages > 0", R.string.delete_fail_generic);
            return;
        }

        // The default is read from the live Variables object and compared by id; when no default
        // is set, this check is skipped.
        Vehicle defaultVehicle = Variables.getLive(mRealm).getDefault_vehicle();
        if (defaultVehicle != null && vehicle.getId() == defaultVehicle.getId()) {
            listener.onError("R.string.validation_vehicle_delete_default", R.string.validation_vehicle_delete_default);
            return;
        }

        super.delete(vehicle, listener);
    }

    @Override
    protected void mergeOldAndNewInstance(Vehicle newItem, Vehicle itemToDelete) {
    }

    @Override
    void onItemDeleted() {

    }
}
