/*
 * Syncs income records through the shared base sync manager, supplying the income-specific ids,
 * flags, payload map and API calls. Before a create or update, an income without a business gets
 * the first stored user's default business. If a push fails with a server error naming a deleted
 * or unowned category or business, the income is repointed to an "Uncategorized" sales category or
 * the live default business. It is then marked FLAG_DIRTY and true is returned. Any other error
 * goes to the base handler.
 */
package com.brireto.server;

import android.content.Context;

import com.google.gson.JsonObject;
import com.brireto.datamanagers.SalesCategoryDataManager;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.library.Utils;
import com.brireto.model.Page;
import com.brireto.realm.Constants;
import com.brireto.realm.Income;
import com.brireto.realm.SalesCategory;
import com.brireto.realm.User;
import com.brireto.realm.Variables;

import io.realm.Realm;
import io.realm.exceptions.RealmException;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

class IncomeSyncManager extends BaseDataSyncManager<Income> {
    private static final String TAG = "IncomeSyncManager";

    IncomeSyncManager(Context context, Realm realm) {
        super(Income.class, context, realm);
    }

    /**
     * Fills a missing business from the first User's default business. A missing user or variables
     * throws inside the transaction; that transaction is cancelled and the exception logged.
     */
    private void checkIncomeBusiness(Income income) {
        if (income.getBusiness_obj() == null) {
            try {
                User user = mRealm.where(User.class).findFirst();
                mRealm.beginTransaction();
                income.setBusiness_obj(user.getVariables().getDefault_business());
                mRealm.commitTransaction();
            } catch (RealmException | IndexOutOfBoundsException | NullPointerException e) {
                mRealm.cancelTransaction();
                BriretoCrashLogger.INSTANCE.logException(e);
            }
        }
    }

    @Override
    protected long getId(Income item) {
        return item.getId();
    }

    @Override
    protected void setId(Income item, long id) {
        item.setId(id);
    }

    @Override
    protected long getFlags(Income item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Income item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<Income> getCreateCall(Income item, HashMap<String, Object> payload, User user) {
        checkIncomeBusiness(item);
        // Unlike update, create sends the payload converted to a Gson JsonObject by
        // Utils.hashMapToJsonObj.
        JsonObject jsonPayload = Utils.hashMapToJsonObj(payload);
        return API.getInstance().apiService.createNewIncome(User.tokenString(user), jsonPayload);
    }

    @Override
    protected Call<Income> getUpdateCall(Income item, HashMap<String, Object> payload, User user) {
        checkIncomeBusiness(item);
        return API.getInstance().apiService.updateIncome(User.tokenString(user), item.getId(), payload);
    }

    @Override
    protected Call<Void> getDeleteCall(Income item) {
        User user = getUser();
        return API.getInstance().apiService.deleteIncome(User.tokenString(user), item.getId());
    }

    @Override
    protected HashMap<String, Object> createServerMap(Income item) {
        return Income.toHashMap(item);
    }

    @Override
    protected void mergeOldAndNewInstance(Income newItem, Income oldItem) {
    }

    /**
     * Pages are stored under an income-specific key, so their saved position stays separate from
     * other record types.
     */
    protected void savePageToPrefs(Page page) {
        page.savePageToPrefs(mContext, "com.brireto.income_page");
    }

    /**
     * Reads the error body once as text and matches it against two known messages. After repairing
     * the income it returns true; otherwise the base class decides.
     */
    @Override
    protected boolean handlePushServerError(Income item, Response<Income> response) throws IOException {
        try {
            String err = new String(response.errorBody().bytes());
            if (err.contains("Category deleted or unowned")) {
                // The lookup matches any category whose name contains "Uncategorized". If none
                // exists, a dirty one is created and saved through
                // SalesCategoryDataManager.saveLocal, and the object it returns is the one linked.
                SalesCategory uncategorized = mRealm.where(SalesCategory.class).contains("name", "Uncategorized").findFirst();
                if (uncategorized == null) {
                    SalesCategory salesCategory = new SalesCategory();
                    salesCategory.setFlags(Constants.FLAG_DIRTY);
                    salesCategory.setName("Uncategorized");
                    SalesCategoryDataManager salesCategoryDataManager = new SalesCategoryDataManager(mContext, mRealm);
                    uncategorized = salesCategoryDataManager.saveLocal(salesCategory);
                }
                mRealm.beginTransaction();
                item.setCategory_obj(uncategorized);
                item.setFlags(Constants.FLAG_DIRTY);
                mRealm.commitTransaction();
                return true;
            } else if (err.contains("Business deleted or unowned")) {
                mRealm.beginTransaction();
                // The replacement business comes from Variables.getLive rather than from the first
                // User as in checkIncomeBusiness.
                item.setBusiness_obj(Variables.getLive(mRealm).getDefault_business());
                item.setFlags(Constants.FLAG_DIRTY);
                mRealm.commitTransaction();
                return true;
            }
        } catch (Exception e) {
            if (mRealm.isInTransaction()) {
                mRealm.cancelTransaction();
            }
            e.printStackTrace();
        }
        return super.handlePushServerError(item, response);
    }
}
