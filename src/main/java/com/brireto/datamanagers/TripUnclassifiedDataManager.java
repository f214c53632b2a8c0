/*
 * Supplies BasePagedDataManager's hooks for unclassified trips: the saved page state, the
 * unclassified-trip API calls made with the user's token, and access to id, flags and server
 * fields. The call hooks only build requests and execute none of them.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.baseui.BaseContainedView;
import com.brireto.misc.PageType;
import com.brireto.model.Page;
import com.brireto.realm.TripUnclassified;
import com.brireto.realm.User;
import com.brireto.server.API;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;

/**
 * Paged sync of trips not yet classified; page state is kept under "com.brireto.tripunclassified_page".
 */
public class TripUnclassifiedDataManager extends BasePagedDataManager<TripUnclassified> {

    public TripUnclassifiedDataManager(BaseContainedView container) {
        super(TripUnclassified.class, container);
    }

    public TripUnclassifiedDataManager(Context c, Realm realm) {
        super(TripUnclassified.class, c, realm);
    }

    @Override
    protected Page getPage() {
        // Reads the key that savePageToPrefs writes; the two must stay equal.
        return Page.getPageFromPrefs(mContext, "com.brireto.tripunclassified_page", PageType.TRIP_UNCLASSIFIED);
    }

    @Override
    public int getServerCount() {
        // Count from the stored page, not from local rows.
        return (int) getPage().getCount();
    }

    @Override
    protected void savePageToPrefs(Page page) {
        page.savePageToPrefs(mContext, "com.brireto.tripunclassified_page");
    }

    @Override
    protected Call<Page<TripUnclassified>> getPageCall(long pageNumber) {
        User user = User.getCurrent(mRealm);
        // The same endpoint backs the application's shared unclassified-trip enumerator, which
        // always asks for page 1.
        return API.getInstance().apiService.getUnclassifiedTrips(User.tokenString(user), pageNumber);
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
    protected int getFlags(TripUnclassified item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(TripUnclassified item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<TripUnclassified> getCreateCall(TripUnclassified item, HashMap<String, Object> serverMap, User user) {
        // Create and update use the caller's user, while the page and delete calls look up the
        // current one.
        return API.getInstance().apiService.createNewUnclassifiedTrip(User.tokenString(user), serverMap);
    }

    @Override
    protected Call<TripUnclassified> getUpdateCall(TripUnclassified item, HashMap<String, Object> serverMap, User user) {
        // The trip is addressed by its id in the request.
        return API.getInstance().apiService.updateUnclassifiedTrip(User.tokenString(user), item.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(TripUnclassified item) {
        return TripUnclassified.toHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(TripUnclassified item) {
        User user = User.getCurrent(mRealm);
        // Looks up the current user in this manager's Realm when the call is built.
        return API.getInstance().apiService.deleteUnclassifiedTrip(User.tokenString(user), item.getId());
    }

    @Override
    protected String getTypeName() {
        return "TripUnclassified";
    }

    /**
     * Nothing is carried over from the offline instance.
     */
    @Override
    protected void mergeOldAndNewInstance(TripUnclassified newItem, TripUnclassified oldItem) {}
}
