/*
 * Syncs Business records with the server and adds checks before save and delete. save rejects
 * empty, invalid or duplicate names through the callback before any network call. delete refuses
 * while any non-deleted trip or expense points to the business, or when it is the default
 * business. The merge and deletion hooks do nothing for this type.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.library.Validation;
import com.brireto.realm.Business;
import com.brireto.realm.User;
import com.brireto.realm.Variables;
import com.brireto.server.API;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;

public class BusinessDataManager extends BaseDataManager<Business> {

    private static final String TAG = "BusinessDataManager";

    public BusinessDataManager(Context context) {
        super(Business.class, context);
    }

    public BusinessDataManager(BaseContainedView baseContainedView) {
        super(Business.class, baseContainedView);
    }

    public BusinessDataManager(Context context, Realm realm) {
        super(Business.class, context, realm);
    }

    @Override
    protected long getId(Business business) {
        return business.getId();
    }

    @Override
    protected void setId(Business business, long id) {
        business.setId(id);
    }

    @Override
    protected int getFlags(Business business) {
        return business.getFlags();
    }

    @Override
    protected void setFlags(Business business, int flags) {
        business.setFlags(flags);
    }

    @Override
    protected Call<Void> getDeleteCall(Business business) {
        // The current user's token authorizes the call; the base delete handles zero and negative
        // ids itself, so this only runs for server ids.
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteBusiness(User.tokenString(user), business.getId());
    }

    @Override
    protected Call<Business> getCreateCall(Business business, HashMap<String, Object> serverMap, User user) {
        // Chosen by the base class for businesses whose id is zero or below.
        return API.getInstance().apiService.createNewBusiness(User.tokenString(user), serverMap);
    }

    @Override
    protected Call<Business> getUpdateCall(Business business, HashMap<String, Object> serverMap, User user) {
        return API.getInstance().apiService.updateBusiness(User.tokenString(user), business.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Business item) {
        return Business.toHashMap(item);
    }

    @Override
    public void save(Business item, final ActionListener<Business> callback) {
        // validation
        if (item.getName().isEmpty()) {
            // Validation errors pass a key string and a string resource, and the server is not
            // contacted.
            callback.onError("validation_name_empty", R.string.validation_name_empty);
            return;
        }
        if (!Validation.isValidName(item.getName())) {
            callback.onError("validation_name_invalid", R.string.validation_name_invalid);
            return;
        }

        // query() already skips deleted rows, so a name held only by a deleted business may be
        // reused.
        Business alreadyUsed = query().equalTo("name", item.getName()).findFirst();

        // A match with the same id is the business being edited, so keeping its own name passes;
        // renaming id 5 to the name of id 8 fails.
        if (alreadyUsed != null && alreadyUsed.getId() != item.getId()) {
            callback.onError("validation_name_taken", R.string.validation_name_taken);
            return;
        }

        super.save(item, callback);
    }

    @Override
    public void delete(Business business, ActionListener<Void> listener) {
        int usages = 0;
        // Counts non-deleted trips and expenses whose business_obj has this id; deleted rows do
        // not block the delete.
        usages += new TripDataManager(mContext, mRealm).query()
                .equalTo("business_obj.id", business.getId())
                .count();
        usages += new ExpenseDataManager(mContext, mRealm).query().equalTo("business_obj.id", business.getId())
                .count();

        if (usages > 0) {
            listener.onError("usages > 0", R.string.businesses_cantdelete_usage);
            return;
        }

        // The default business comes from the live Variables row and cannot be deleted even with
        // no usages.
        if (business.getId() == Variables.getLive(mRealm).getDefault_business().getId()) {
            listener.onError("R.string.validation_entity_delete_default", R.string.validation_entity_delete_default);
            return;
        }

        super.delete(business, listener);
    }

    /**
     * Nothing is carried from a local-only business to the server copy.
     */
    @Override
    protected void mergeOldAndNewInstance(Business newItem, Business itemToDelete) {
    }

    @Override
    void onItemDeleted() {

    }

}
