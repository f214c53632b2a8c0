/*
 * Adapts odometer readings to the shared base sync manager by supplying their id and flag
 * accessors, the map sent to the server, and the create, update and delete API calls. Create and
 * update pass along the payload map handed in by the base class without adding fields. The
 * server's returned reading takes nothing from the local copy, so the merge step is empty.
 */
package com.brireto.server;

import android.content.Context;

import com.brireto.realm.Odometer;
import com.brireto.realm.User;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;

class OdometerSyncManager extends BaseDataSyncManager<Odometer> {
    private static final String TAG = "OdometerSyncManager";

    OdometerSyncManager(Context context, Realm realm) {
        super(Odometer.class, context, realm);
    }

    @Override
    protected long getId(Odometer item) {
        return item.getId();
    }

    @Override
    protected void setId(Odometer item, long id) {
        item.setId(id);
    }

    @Override
    protected long getFlags(Odometer item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Odometer item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<Void> getDeleteCall(Odometer item) {
        // The delete signature receives no user, so the token comes from the base class's
        // getUser().
        User user = getUser();
        return API.getInstance().apiService.deleteOdometer(User.tokenString(user), item.getId());
    }

    @Override
    protected Call<Odometer> getCreateCall(Odometer item, HashMap<String, Object> payload, User user) {
        return API.getInstance().apiService.createNewOdometer(User.tokenString(user), payload);
    }

    @Override
    protected Call<Odometer> getUpdateCall(Odometer item, HashMap<String, Object> payload, User user) {
        return API.getInstance().apiService.updateOdometer(User.tokenString(user), item.getId(), payload);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Odometer item) {
        return Odometer.toHashMap(item);
    }

    @Override
    protected void mergeOldAndNewInstance(Odometer newItem, Odometer oldItem) {

    }
}
