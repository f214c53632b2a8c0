/*
 * Syncs sales categories through the shared base sync manager with category-specific ids, flags,
 * payload map and API calls. Its merge step finds every Income linked to the local category's id,
 * repoints it to the category returned by the server, and sets FLAG_DIRTY on it.
 */
package com.brireto.server;

import android.content.Context;

import com.brireto.realm.Constants;
import com.brireto.realm.Income;
import com.brireto.realm.SalesCategory;
import com.brireto.realm.User;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;

class SalesCategorySyncManager extends BaseDataSyncManager<SalesCategory> {

    SalesCategorySyncManager(Context context, Realm realm) {
        super(SalesCategory.class, context, realm);
    }

    @Override
    protected long getId(SalesCategory item) {
        return item.getId();
    }

    @Override
    protected void setId(SalesCategory item, long id) {
        item.setId(id);
    }

    @Override
    protected long getFlags(SalesCategory item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(SalesCategory item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<Void> getDeleteCall(SalesCategory item) {
        User user = getUser();
        return API.getInstance().apiService.deleteSalesCategory(User.tokenString(user), item.getId());
    }

    @Override
    protected Call<SalesCategory> getCreateCall(SalesCategory item, HashMap<String, Object> payload, User user) {
        return API.getInstance().apiService.createNewSalesCategory(User.tokenString(user), payload);
    }

    @Override
    protected Call<SalesCategory> getUpdateCall(SalesCategory item, HashMap<String, Object> payload, User user) {
        return API.getInstance().apiService.updateSalesCategory(User.tokenString(user), item.getId(), payload);
    }

    @Override
    protected HashMap<String, Object> createServerMap(SalesCategory item) {
        return SalesCategory.toHashMap(item);
    }

    /**
     * The query matches on the old id, so this has to run while the local category still carries
     * that id. Because managed incomes are changed here, the caller must already be inside a Realm
     * write transaction.
     */
    @Override
    protected void mergeOldAndNewInstance(SalesCategory newItem, SalesCategory oldItem) {
        // Incomes move to the server's copy before the local one is deleted.
        RealmResults<Income> allIncomes = mRealm.where(Income.class).equalTo("category_obj.id", oldItem.getId()).findAll();
        // Iterates over a copy, because changing an income's category drops it from the query's
        // live results.
        for (Income income : new ArrayList<>(allIncomes)) {
            income.setCategory_obj(newItem);
            income.setFlags(Constants.FLAG_DIRTY);
        }
    }
}
