/*
 * Supplies the trip-specific hooks of BasePagedDataManager: where page state is saved, the API
 * calls that list, create, update and delete trips with the user's token, and how a trip's id,
 * flags and server fields are read and written. Each call hook only builds a Retrofit Call.
 * saveTripWithAudio stands apart: it uploads a trip with its audio synchronously and writes the
 * reply into this manager's Realm.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.baseui.BaseContainedView;
import com.brireto.misc.PageType;
import com.brireto.model.Page;
import com.brireto.realm.Trip;
import com.brireto.realm.User;
import com.brireto.server.API;

import io.realm.Realm;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Paged trip sync; page state is kept in prefs under "com.brireto.trip_page".
 */
public class TripDataManager extends BasePagedDataManager<Trip> {

    public TripDataManager(BaseContainedView container) {
        super(Trip.class, container);
    }

    public TripDataManager(Context c, Realm realm) {
        super(Trip.class, c, realm);
    }

    @Override
    protected Page getPage() {
        // Must use the same key as savePageToPrefs so a saved page is read back.
        return Page.getPageFromPrefs(mContext, "com.brireto.trip_page", PageType.ANY_PAGE_TYPE_WORKS_HERE);
    }

    @Override
    public int getServerCount() {
        // Reports the count recorded in the stored page, not the number of local trips.
        return (int) getPage().getCount();
    }

    @Override
    protected void savePageToPrefs(Page page) {
        page.savePageToPrefs(mContext, "com.brireto.trip_page");
    }

    @Override
    protected Call<Page<Trip>> getPageCall(long pageNumber) {
        // The token comes from the user stored in this manager's Realm at the moment the call is
        // built.
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.getTrips(User.tokenString(user), pageNumber);
    }

    @Override
    protected long getId(Trip item) {
        return item.getId();
    }

    @Override
    protected void setId(Trip item, long id) {
        item.setId(id);
    }

    @Override
    protected int getFlags(Trip item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Trip item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<Trip> getCreateCall(Trip item, HashMap<String, Object> serverMap, User user) {
        // Create and update take the user from their caller, while listing and delete look it up
        // themselves.
        return API.getInstance().apiService.createNewTrip(User.tokenString(user), serverMap);
    }

    @Override
    protected Call<Trip> getUpdateCall(Trip item, HashMap<String, Object> serverMap, User user) {
        return API.getInstance().apiService.updateTrip(User.tokenString(user), item.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Trip item) {
        return Trip.toHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(Trip item) {
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteTrip(User.tokenString(user), item.getId());
    }

    @Override
    protected String getTypeName() {
        return "Trip";
    }

    /**
     * Blocking create of a trip with its audio as multipart. Returns true when the server accepted
     * it; the returned trip is then stored.
     */
    public boolean saveTripWithAudio(Trip trip, String fileName, byte[] audio) {
        try {
            User user = User.getCurrent(mRealm);
            // execute() blocks on the network, so this method must run off the main thread.
            Response<Trip> response = Trip.createCallWithAudio(trip, audio, fileName, trip.getDescription(), User.tokenString(user)).execute();
            // A non-2xx status or an empty body returns false and stores nothing.
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            mRealm.beginTransaction();
            // Replaces any stored trip that has the same primary key with the server's copy.
            mRealm.copyToRealmOrUpdate(response.body());
            mRealm.commitTransaction();
            return true;
        } catch (IOException e) {
            // Cancels a write left open so the Realm can start new transactions; exceptions other
            // than IOException are not caught.
            if (mRealm.isInTransaction()) {
                mRealm.cancelTransaction();
            }
            return false;
        }
    }

    /**
     * Nothing is carried over from the offline instance.
     */
    @Override
    protected void mergeOldAndNewInstance(Trip newItem, Trip oldItem) {}
}
