/*
 * Syncs unclassified trips with the server through BaseDataSyncManager, mapping each operation to
 * the unclassified-trip endpoints with the current user's token. Create and update send the map
 * from the base class unchanged, and merging a server copy copies nothing from the local one.
 * pushItem withholds zero-distance trips. One without a server id is deleted locally, and one
 * already on the server is marked FLAG_DELETED instead of being pushed.
 */
package com.brireto.server;

import android.content.Context;

import com.brireto.library.BriretoCrashLogger;
import com.brireto.realm.Constants;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.User;

import io.realm.Realm;
import io.realm.exceptions.RealmError;

import java.util.HashMap;

import retrofit2.Call;

class TripUnclassifiedSyncManager extends BaseDataSyncManager<TripUnclassified> {

    TripUnclassifiedSyncManager(Context mContext, Realm realm) {
        super(TripUnclassified.class, mContext, realm);
    }

    @Override
    protected Call<Void> getDeleteCall(TripUnclassified tripUnclassified) {
        User user =  getUser();
        return API.getInstance().apiService.deleteUnclassifiedTrip(User.tokenString(user), tripUnclassified.getId());
    }

    @Override
    protected Call<TripUnclassified> getCreateCall(TripUnclassified tripUnclassified, HashMap<String, Object> map, User user) {
        // Unlike trips, no fields are filled in here, and the map is sent exactly as received.
        return API.getInstance().apiService.createNewUnclassifiedTrip(User.tokenString(user), map);
    }

    @Override
    protected Call<TripUnclassified> getUpdateCall(TripUnclassified tripUnclassified, HashMap<String, Object> map, User user) {
        return API.getInstance().apiService
                        .updateUnclassifiedTrip(User.tokenString(user), tripUnclassified.getId(), map);
    }

    /**
     * No local fields are copied onto the new instance.
     */
    @Override
    protected void mergeOldAndNewInstance(TripUnclassified newItem, TripUnclassified oldItem) {

    }

    @Override
    protected TripUnclassified pushItem(TripUnclassified tripUnclassified) {
        // Only an exact distance of 0 is withheld, and any other value goes through the normal
        // push.
        if (tripUnclassified.getDistance() == 0) {
            try {
                mRealm.beginTransaction();
                // An id of zero or less means the push code has no server record, so the row can
                // simply be removed.
                if (tripUnclassified.getId() <= 0) {
                    tripUnclassified.deleteFromRealm();
                }
                else {
                    tripUnclassified.setFlags(Constants.FLAG_DELETED);
                }
                mRealm.commitTransaction();
            }
            catch (RealmError error) {
                mRealm.cancelTransaction();
                BriretoCrashLogger.INSTANCE.logException(error);
                throw error;
            }

            return tripUnclassified;
        } else {
            return super.pushItem(tripUnclassified);
        }
    }

    @Override
    protected long getId(TripUnclassified item) {
        return item.getId();
    }

    @Override
    protected void setId(TripUnclassified item, long id) {
        item.setId(id);
    }

    @Override
    protected long getFlags(TripUnclassified item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(TripUnclassified item, int flags) {
        item.setFlags(flags);
    }

    /**
     * The request body comes from the model's own conversion, which the base class uses for
     * pushes.
     */
    @Override
    protected HashMap<String, Object> createServerMap(TripUnclassified item) {
        return TripUnclassified.toHashMap(item);
    }
}
