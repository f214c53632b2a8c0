/*
 * Connects income storage to the server API. BaseProvider drives saving and deleting, while these
 * overrides supply the create and delete calls, a JSON body built from the income's hash map, and
 * how the stored copy is swapped for the server's reply.
 */
package com.brireto.dataproviders.localstorage;

import com.google.gson.JsonObject;
import com.brireto.dataproviders.BaseProvider;
import com.brireto.library.Utils;
import com.brireto.realm.Income;
import com.brireto.server.BriretoApiService;

import retrofit2.Call;
import retrofit2.Response;

public class IncomeProvider extends BaseProvider<Income, Income> {

    public IncomeProvider(LocalStorage<Income> storage, LocalStorage<Income> secondaryStorage, BriretoApiService api, String token) {
        super(storage, secondaryStorage, api, token);
    }

    @Override
    protected Call<Income> getSaveCall(long id, JsonObject obj) {
        // The id argument is unused, so every save goes through createNewIncome.
        return api.createNewIncome(tokenString, obj);
    }

    @Override
    protected JsonObject getJsonObject(Income income) {
        return Utils.hashMapToJsonObj(Income.toHashMap(income));
    }

    @Override
    protected Call<Void> getDeleteCall(long id) {
        return api.deleteIncome(tokenString, id);
    }

    @Override
    protected void onSaveResponseSuccess(Income originalObject, Response<Income> response) {
        // Ids of 0 or below are local. Deleting the local row first keeps it from lingering beside
        // the returned income when that income has a different id, e.g. a stored -2 is removed
        // before the reply is saved.
        if (originalObject.getId() == 0 || originalObject.getId() < 0) {
            storage.removeItem(originalObject.getId());
            storage.createOrUpdate(response.body());
        } else {
            storage.createOrUpdate(response.body());
        }
    }

    @Override
    public Income getNewInstance() {
        return new Income();
    }

    @Override
    protected String getSaveErrorLogMessage() {
        return "Failed to save Income";
    }
}
