/*
 * Paged provider for smart matches: pages come from getSmartMatches, and saving a match posts it
 * through makeSmartMatch, which answers with an Expense. A successful save removes the match
 * locally, stores the expense in secondary storage and lowers the optional counter.
 * pushDirtyMatches replays stored dirty matches one by one with blocking calls.
 */
package com.brireto.dataproviders;

import com.google.gson.JsonObject;
import com.brireto.dataproviders.localstorage.LocalStorage;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.model.Page;
import com.brireto.realm.Constants;
import com.brireto.realm.Expense;
import com.brireto.realm.SmartMatch;
import com.brireto.server.BriretoApiService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class SmartMatchProvider extends BasePagedProvider<SmartMatch, Expense> {

    /**
     * Optional; when set, it is decremented once for each save that succeeds through saveItem.
     */
    public ServerPagedEnumerator<SmartMatch> smartMatchCount;

    public SmartMatchProvider(LocalStorage<SmartMatch> storage,
                              LocalStorage<Expense> secondaryStorage,
                              BriretoApiService api,
                              String tokenString,
                              Page<SmartMatch> page) {
        super(storage, secondaryStorage, api, tokenString, page);
    }

    @Override
    protected Call<Page<SmartMatch>> getPagedCall(long pageNumber) {
        return api.getSmartMatches(tokenString, pageNumber);
    }

    @Override
    protected Call<Expense> getSaveCall(long id, JsonObject jsonObject) {
        return api.makeSmartMatch(tokenString, jsonObject);
    }



    @Override
    protected JsonObject getJsonObject(SmartMatch item) {
        return SmartMatch.toJsonObject(item);
    }

    @Override
    protected Call<Void> getDeleteCall(long id) {
        return api.deleteSmartMatch(tokenString, id);
    }

    @Override
    protected void onSaveResponseSuccess(SmartMatch item, Response<Expense> response) {

        // The match leaves storage once the server has turned it into an expense, which is stored
        // next.
        storage.removeItem(item.getId());
        Expense expense = response.body();

        secondaryStorage.createOrUpdate(expense);

        if(smartMatchCount != null) {
            smartMatchCount.decrement();
        }
    }

    @Override
    protected String getSaveErrorLogMessage() {
        return "Failed to classify smart match";
    }

    @Override
    public SmartMatch getNewInstance() {
        SmartMatch newMatch = new SmartMatch();
        // The id comes from local storage, so a new match has one before the server knows it.
        newMatch.setId(this.storage.getNewLocalId());
        return newMatch;
    }

    /**
     * Each call uses execute and blocks the calling thread; an IOException from a request ends the
     * loop and propagates, leaving the remaining matches unsent.
     */
    public void pushDirtyMatches() throws IOException {

        for(SmartMatch match :  storage.getDirtyItems()){
            JsonObject jsonObject = getJsonObject(match);

            Response<Expense> response = api.makeSmartMatch(tokenString, jsonObject).execute();

            if(response.isSuccessful()) {
                // A successful push only drops the match locally; unlike onSaveResponseSuccess,
                // the returned Expense is not stored and the counter is not changed.
                storage.removeItem(match.getId());
                continue;
            }
                BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Response code " + response.code());
                if (response.errorBody() != null) {
                    String errorMsg = "No networkError bytes";
                    byte[] errorBytes = response.errorBody().bytes();
                    if (errorBytes != null) {
                        errorMsg = new String(errorBytes);
                    }
                    BriretoCrashLogger.INSTANCE.logMessageToServerTracker("Error message: " + errorMsg);
                }
                BriretoCrashLogger.INSTANCE.logException(new RuntimeException("Error syncing smart match"));

                // A rejected match is reset to FLAG_DEFAULT and saved, after its response code and
                // error text are logged.
                match.setFlags(Constants.FLAG_DEFAULT);
                storage.createOrUpdate(match);

                // The error body is closed after use so the response's underlying resources are
                // released.
                if (response.errorBody() != null) {
                    response.errorBody().close();
                }
        }
    }
}
