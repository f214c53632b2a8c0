/*
 * Turns unclassified income transactions into incomes through the API. Saving sends the
 * transaction's JSON to the classify endpoint, drops the transaction from its own storage and
 * stores the returned Income in the secondary storage. Deleting calls the endpoint that hides the
 * transaction.
 */
package com.brireto.dataproviders.localstorage;

import com.google.gson.JsonObject;
import com.brireto.dataproviders.BaseProvider;
import com.brireto.realm.Income;
import com.brireto.realm.IncomeTransaction;
import com.brireto.server.BriretoApiService;

import retrofit2.Call;
import retrofit2.Response;

public class UnclassifiedIncomeProvider extends BaseProvider<IncomeTransaction, Income> {
    public UnclassifiedIncomeProvider(LocalStorage<IncomeTransaction> storage, LocalStorage<Income> secondaryStorage, BriretoApiService api, String token) {
        super(storage, secondaryStorage, api, token);
    }

    @Override
    protected Call<Income> getSaveCall(long id, JsonObject obj) {
        // The transaction id goes in the request, so the server classifies that specific
        // transaction.
        return api.classifyIncome(tokenString, id, obj);
    }

    @Override
    protected JsonObject getJsonObject(IncomeTransaction incomeTransaction) {
        return incomeTransaction.toApiJson();
    }

    @Override
    protected Call<Void> getDeleteCall(long id) {
        return api.hideTransaction(tokenString, id);
    }

    @Override
    protected void onSaveResponseSuccess(IncomeTransaction originalObject, Response<Income> response) {
        // A classified transaction moves between stores: it leaves the transaction storage and the
        // resulting income is written to the income storage.
        storage.removeItem(originalObject.getId());
        secondaryStorage.createOrUpdate(response.body());
    }

    @Override
    public IncomeTransaction getNewInstance() {
        return new IncomeTransaction();
    }

    @Override
    protected String getSaveErrorLogMessage() {
        return "Failed to create income from IncomeTransaction";
    }
}
