/*
 * Manages sales categories in the local Realm and on the server through the non-paged base data
 * manager. save runs three checks in order before the base save: empty name, invalid name, and a
 * name already used by another category not flagged deleted. delete refuses while any locally
 * stored income points at the category. getFromName looks a category up by its exact name.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.library.Validation;
import com.brireto.realm.Constants;
import com.brireto.realm.SalesCategory;
import com.brireto.realm.User;
import com.brireto.server.API;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;

public class SalesCategoryDataManager extends BaseDataManager<SalesCategory> {

    public SalesCategoryDataManager(BaseContainedView container) {
        super(SalesCategory.class, container);
    }

    public SalesCategoryDataManager(Context c, Realm realm) {
        super(SalesCategory.class, c, realm);
    }

    @Override
    void onItemDeleted() {}

    @Override
    protected long getId(SalesCategory item) {
        return item.getId();
    }

    @Override
    protected void setId(SalesCategory item, long id) {
        item.setId(id);
    }

    @Override
    protected int getFlags(SalesCategory item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(SalesCategory item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<SalesCategory> getCreateCall(SalesCategory item, HashMap<String, Object> serverMap, User currentUser) {
        return API.getInstance().apiService.createNewSalesCategory(User.tokenString(currentUser), serverMap);
    }

    @Override
    protected Call<SalesCategory> getUpdateCall(SalesCategory item, HashMap<String, Object> serverMap, User currentUser) {
        return API.getInstance().apiService.updateSalesCategory(User.tokenString(currentUser), item.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(SalesCategory item) {
        return SalesCategory.toHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(SalesCategory item) {
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteSalesCategory(User.tokenString(user), item.getId());
    }

    @Override
    protected void mergeOldAndNewInstance(SalesCategory newItem, SalesCategory oldItem) {}

    @Override
    public void save(SalesCategory item, ActionListener<SalesCategory> listener) {
        // Each check stops at the first failure with its own key and message. Because of the
        // order, an empty name is reported as empty, not as invalid.
        if (item.getName().isEmpty()) {
            listener.onError("validation_name_empty", R.string.validation_name_empty);
            return;
        }

        if (!Validation.isValidName(item.getName())) {
            listener.onError("validation_name_invalid", R.string.validation_name_invalid);
            return;
        }

        //Flag value 2 marks deleted entries
        SalesCategory categoryWithSameName = query()
                .notEqualTo("flags", Constants.FLAG_DELETED)
                .equalTo("name", item.getName())
                .findFirst();
        // A match with the same id is the item itself, so re-saving a category under its own name
        // passes. Example: saving id 5 as Fuel while id 7 is named Fuel fails, but when only id 5
        // is named Fuel the save goes through.
        if (categoryWithSameName != null
                && categoryWithSameName.getId() != item.getId()) {
            listener.onError("validation_name_taken", R.string.validation_name_taken);
            return;
        }

        super.save(item, listener);
    }

    @Override
    public void delete(SalesCategory item, ActionListener<Void> listener) {
        // A separate IncomeDataManager sharing this context and Realm is built only for its query.
        long usageCount = 0;

        //Check if category is in use by an income
        IncomeDataManager datamanager = new IncomeDataManager(mContext, mRealm);
        // Only incomes stored locally are counted.
        usageCount += datamanager.query().equalTo("category_obj.id", item.getId()).count();

        // Any usage blocks the delete, and the base delete is not called.
        if (usageCount > 0) {
            listener.onError("R.string.error_category_delete_usages", R.string.error_category_delete_usages);
            return;
        }

        super.delete(item, listener);
    }

    /**
     * No flag filter is applied here, unlike the duplicate check in save, so a category flagged
     * deleted can be returned. findFirst gives null when no name matches exactly.
     */
    public SalesCategory getFromName(String name) {
        SalesCategory c = mRealm.where(SalesCategory.class)
                .equalTo("name", name).findFirst();
        return c;
    }
}
