/*
 * Syncs Vehicle records with the server through BaseDataSyncManager, using the vehicle endpoints
 * with the current user's token. When a server copy replaces a local vehicle, every trip that
 * references the old vehicle id is repointed to the new one and marked FLAG_DIRTY. A 400 response
 * to creating a new vehicle is resolved by fetching the server's vehicles and adopting one with
 * the same trimmed name.
 */
package com.brireto.server;

import android.content.Context;

import com.brireto.realm.Constants;
import com.brireto.realm.Trip;
import com.brireto.realm.User;
import com.brireto.realm.Vehicle;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

class VehicleSyncManager extends BaseDataSyncManager<Vehicle> {

    VehicleSyncManager(Context mContext, Realm realm) {
        super(Vehicle.class, mContext, realm);
    }

    @Override
    protected long getId(Vehicle item) {
        return item.getId();
    }

    @Override
    protected void setId(Vehicle item, long id) {
        item.setId(id);
    }

    @Override
    protected long getFlags(Vehicle item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Vehicle item, int flags) {
        item.setFlags(flags);
    }

    /**
     * Must run inside a transaction. Every trip pointing at oldItem's id is repointed to
     * newItem and marked with flag 1.
     */
    @Override
    protected void mergeOldAndNewInstance(Vehicle newItem, Vehicle oldItem) {
        // Every Trip is loaded and compared by vehicle id in Java, and trips without a vehicle are
        // skipped.
        RealmResults<Trip> trips = mRealm.where(Trip.class).findAll();

        for (int i = 0; i < trips.size(); i++) {
            Trip trip = trips.get(i);
            if (trip.getVehicle_obj() != null && trip.getVehicle_obj().getId() == oldItem.getId()) {
                trip.setVehicle_obj(newItem);
                trip.setFlags(Constants.FLAG_DIRTY);
            }
        }
    }

    @Override
    protected HashMap<String, Object> createServerMap(Vehicle item) {
        return Vehicle.toHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(Vehicle vehicle) {
        User user =  getUser();
        return API.getInstance().apiService.deleteVehicle(User.tokenString(user), vehicle.getId());
    }

    @Override
    protected Call<Vehicle> getCreateCall(Vehicle vehicle, HashMap<String, Object> map, User user) {
        return API.getInstance().apiService.createNewVehicle(User.tokenString(user), map);
    }

    @Override
    protected Call<Vehicle> getUpdateCall(Vehicle vehicle, HashMap<String, Object> map, User user) {
        return API.getInstance().apiService.updateVehicle(User.tokenString(user), vehicle.getId(), map);
    }

    /**
     * Handles only a 400 response for a vehicle without a server id. The lookup runs synchronously
     * with execute, so it blocks the calling thread, and an I/O failure propagates as an
     * IOException. For example, a local "Van " matches a server "Van" after trimming, so
     * replaceWithServerCopy adopts the server vehicle and true is returned.
     */
    @Override
    protected boolean handlePushServerError(Vehicle data, Response<Vehicle> response) throws IOException {
        if(response.code() == 400 && data.getId() <= 0) {
            Response<List<Vehicle>> vehiclesRes = API.getInstance().apiService
                    .getVehicles(User.tokenString(User.getCurrent(mRealm))).execute();
            if(vehiclesRes.isSuccessful()) {
                List<Vehicle> vList = vehiclesRes.body();
                for(Vehicle v : vList) {
                    if(v.getName().trim().equals(data.getName().trim())) {
                        replaceWithServerCopy(v, data);
                        return true;//We have updated the item, so return true so we don't fail.
                    }
                }
            }
        }
        // Any other status, an unsuccessful lookup or no name match falls through to the base
        // handling.
        return super.handlePushServerError(data, response);
    }
}
