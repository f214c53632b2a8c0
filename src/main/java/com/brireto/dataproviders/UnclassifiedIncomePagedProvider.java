/*
 * Paged provider for income transactions that are not yet classified. Pages come from
 * getUnclassifiedIncome, saving classifies one transaction into an Income through classifyIncome,
 * and deleting hides it on the server. A successful classification stores the Income in secondary
 * storage, drops the transaction locally and lowers the transaction counter. setCategory,
 * setBusiness and removeItem change local storage only.
 */
package com.brireto.dataproviders;

import com.google.gson.JsonObject;
import com.brireto.dataproviders.localstorage.LocalStorage;
import com.brireto.model.Page;
import com.brireto.realm.Income;
import com.brireto.realm.IncomeTransaction;
import com.brireto.server.API;
import com.brireto.server.BriretoApiService;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class UnclassifiedIncomePagedProvider extends BasePagedProvider<IncomeTransaction, Income> {

    public ServerPagedEnumerator<IncomeTransaction> transactionsCount;

    public UnclassifiedIncomePagedProvider(LocalStorage<IncomeTransaction> s,
                                           LocalStorage<Income> ss,
                                           BriretoApiService api,
                                           String tokenString,
                                           Page<IncomeTransaction> page) {
        super(s, ss, api, tokenString, page);
    }

    @Override
    public IncomeTransaction getNewInstance() {
        IncomeTransaction t = new IncomeTransaction();
        t.setId(storage.getNewLocalId());
        return t;
    }

    @Override
    protected Call<Page<IncomeTransaction>> getPagedCall(long pageNumber) {
        // The page number goes in as a query parameter, and the request uses the shared API
        // instance's service rather than the api field.
        HashMap<String, Object> queryParams = new HashMap<>();
        queryParams.put("page", pageNumber);

        return API.getInstance().apiService.getUnclassifiedIncome(tokenString, queryParams);
    }

    @Override
    protected Call<Income> getSaveCall(long id, JsonObject jsonObject) {
        // Unlike the smart match save, the id is sent to the server along with the JSON body.
        return api.classifyIncome(tokenString, id, jsonObject);
    }


    @Override
    protected JsonObject getJsonObject(IncomeTransaction item) {
        return item.toApiJson();
    }

    @Override
    protected Call<Void> getDeleteCall(long id) {
        return api.hideTransaction(tokenString, id);
    }

    @Override
    protected void onSaveResponseSuccess(IncomeTransaction item, Response<Income> response) {

        secondaryStorage.createOrUpdate(response.body());

        //Delete from local storage
        storage.removeItem(item.getId());

        // transactionsCount is dereferenced directly here, so it must be assigned before any save
        // succeeds.
        transactionsCount.decrement();
    }

    @Override
    protected String getSaveErrorLogMessage() {
        return "Failed to create expense from IncomeTransaction";
    }

    public void setCategory(long categoryId, long id) {
        // Only the stored copy changes; nothing is sent to the server here.
        IncomeTransaction e = storage.getItem(id);
        e.setSalesCatId(categoryId);
        storage.createOrUpdate(e);
    }


    /**
     * Same local-only update as setCategory, applied to the business id.
     */
    public void setBusiness(long businessId, long id) {
        IncomeTransaction e = storage.getItem(id);
        e.setBusinessId(businessId);
        storage.createOrUpdate(e);
    }

    /**
     * Removes the transaction locally without the hide request that deleteItem sends.
     */
    public void removeItem(IncomeTransaction item){
        storage.removeItem(item.getId());
    }
}
