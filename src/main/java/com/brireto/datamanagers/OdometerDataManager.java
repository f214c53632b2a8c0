/*
 * Saves, updates and deletes Odometer records through the non-paged base data manager. The base
 * class calls these overrides to read ids and flags and to build each server request from the
 * current user's token. save rejects a record whose year still holds the BAD_FORMAT marker before
 * anything is sent.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.realm.Odometer;
import com.brireto.realm.User;
import com.brireto.server.API;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;

public class OdometerDataManager extends BaseDataManager<Odometer> {

    /**
     * Integer.MIN_VALUE serves as a marker for the year, and save checks for exactly this value.
     */
    public static final int BAD_FORMAT = Integer.MIN_VALUE;

    public OdometerDataManager(BaseContainedView container) {
        super(Odometer.class, container);
    }

    public OdometerDataManager(Context c, Realm realm) {
        super(Odometer.class, c, realm);
    }

    @Override
    void onItemDeleted() {}

    @Override
    protected long getId(Odometer item) {
        return item.getId();
    }

    @Override
    protected void setId(Odometer item, long id) {
        item.setId(id);
    }

    @Override
    protected int getFlags(Odometer item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Odometer item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<Odometer> getCreateCall(Odometer item, HashMap<String, Object> serverMap, User user) {
        // Create and update both send the map from Odometer.toHashMap, and update addresses the
        // record by its id.
        return API.getInstance().apiService.createNewOdometer(User.tokenString(user), serverMap);
    }

    @Override
    protected Call<Odometer> getUpdateCall(Odometer item, HashMap<String, Object> serverMap, User user) {
        return API.getInstance().apiService.updateOdometer(User.tokenString(user), item.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Odometer item) {
        return Odometer.toHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(Odometer item) {
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteOdometer(User.tokenString(user), item.getId());
    }

    @Override
    protected void mergeOldAndNewInstance(Odometer newItem, Odometer oldItem) {}

    @Override
    public void save(Odometer item, ActionListener<Odometer> listener) {
        // Only the exact marker value is rejected; any other year, including 0 or a negative one,
        // goes on to the base save. The listener is called without a null check.
        if (item.getYear() == OdometerDataManager.BAD_FORMAT) {
            listener.onError("validation_year_empty", R.string.validation_year_empty);
            return;
        }

        super.save(item, listener);
    }

    @Override
    public void delete(Odometer item, ActionListener<Void> listener) {
        super.delete(item, listener);
    }
}
