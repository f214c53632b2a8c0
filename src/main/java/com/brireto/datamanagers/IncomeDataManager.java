/*
 * Syncs Income records between the local Realm and the server through the paged base class, which
 * drives fetching, saving and deleting and calls these overrides for ids, flags, request builders
 * and page state. save adds a validation step that has to pass before the base save runs.
 * deleteTransaction hides a transaction on the server and reports straight to the listener without
 * changing local data.
 */
package com.brireto.datamanagers;

import android.content.Context;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.library.Utils;
import com.brireto.misc.PageType;
import com.brireto.model.Page;
import com.brireto.realm.Income;
import com.brireto.realm.Transaction;
import com.brireto.realm.User;
import com.brireto.server.API;

import io.realm.Realm;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Paged income sync; page state is kept in prefs under "com.brireto.income_page".
 */
public class IncomeDataManager extends BasePagedDataManager<Income> {

    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative value.
     */
    public static final double BAD_FORMAT = Double.MIN_VALUE;

    public IncomeDataManager(BaseContainedView container) {
        super(Income.class, container);
    }

    public IncomeDataManager(Context c, Realm realm) {
        super(Income.class, c, realm);
    }

    @Override
    protected Page getPage() {
        // Reads from the same prefs key that savePageToPrefs writes.
        return Page.getPageFromPrefs(mContext, "com.brireto.income_page", PageType.ANY_PAGE_TYPE_WORKS_HERE);
    }

    @Override
    public int getServerCount() {
        return (int) getPage().getCount();
    }

    @Override
    protected void savePageToPrefs(Page page) {
        page.savePageToPrefs(mContext, "com.brireto.income_page");
    }

    @Override
    protected Call<Page<Income>> getPageCall(long pageNumber) {
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.getIncome(User.tokenString(user), pageNumber);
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
    protected int getFlags(Income item) {
        return item.getFlags();
    }

    @Override
    protected void setFlags(Income item, int flags) {
        item.setFlags(flags);
    }

    @Override
    protected Call<Income> getCreateCall(Income item, HashMap<String, Object> serverMap, User currentUser) {
        // Create sends the map converted to a JSON object, while update passes the map as it is.
        // Each has to match its API method's parameter type.
        return API.getInstance().apiService.createNewIncome(User.tokenString(currentUser), Utils.hashMapToJsonObj(serverMap));
    }

    @Override
    protected Call<Income> getUpdateCall(Income item, HashMap<String, Object> serverMap, User currentUser) {
        return API.getInstance().apiService.updateIncome(User.tokenString(currentUser), item.getId(), serverMap);
    }

    @Override
    protected HashMap<String, Object> createServerMap(Income item) {
        return Income.toHashMap(item);
    }

    @Override
    protected Call<Void> getDeleteCall(Income item) {
        User user = User.getCurrent(mRealm);
        return API.getInstance().apiService.deleteIncome(User.tokenString(user), item.getId());
    }

    @Override
    protected void mergeOldAndNewInstance(Income newItem, Income oldItem) {}

    @Override
    protected String getTypeName() {
        return "Income";
    }

    @Override
    public void save(Income item, ActionListener<Income> listener) {
        // Income.isValid returns 0 for a valid item and otherwise a message resource id. That id
        // goes to onError with an empty key, and no request is made. The listener is called
        // without a null check, so it must not be null.
        int validationCode = Income.isValid(item);
        if (validationCode != 0) {
            listener.onError("", validationCode);
            return;
        }

        super.save(item, listener);
    }

    @Override
    public void delete(Income item, ActionListener<Void> listener) {
        super.delete(item, listener);
    }

    /**
     * Sends hideTransaction with the transaction's id and changes nothing in the local Realm. A
     * non-2xx reply and a network failure give the same error. The listener must not be null,
     * since both paths call it unchecked.
     */
    public void deleteTransaction(Transaction transaction, final ActionListener<Void> listener) {
        User currentUser = User.getCurrent(mRealm);
        String token = User.tokenString(currentUser);
        long id = transaction.getId();
        Call<Void> call = API.getInstance().apiService.hideTransaction(token, id);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    listener.onSuccess(null);
                } else {
                    listener.onError("Hide transaction failed", R.string.transaction_deleted_error);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onError("Hide transaction failed", R.string.transaction_deleted_error);
            }
        });
    }
}
