/*
 * Base for providers that keep items of type T in local storage and mirror saves and deletes to
 * the server, with results of type S kept in a secondary storage. saveItem and deleteItem first
 * write the flagged item locally, then enqueue the subclass's server call. Their callbacks set the
 * flag again or remove the item, according to the outcome, and report to the optional listener.
 * Subclasses supply the calls, the JSON body, the success handling and the error message.
 */
package com.brireto.dataproviders;

import com.google.gson.JsonObject;
import com.brireto.dataproviders.localstorage.LocalStorage;
import com.brireto.realm.Constants;
import com.brireto.realm.HasFlags;
import com.brireto.server.BriretoApiService;

import io.reactivex.Observable;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseProvider<T extends HasFlags, S> {

    protected LocalStorage<T> storage;
    protected LocalStorage<S> secondaryStorage;
    protected BriretoApiService api;
    protected String tokenString;

    /**
     * Stays null until setProviderListener is called; every notify path checks for null, so a
     * provider can run with no listener.
     */
    protected ProviderListener listener = null;

    public BaseProvider(LocalStorage<T> s, LocalStorage<S> ss,BriretoApiService api, String tokenString){
        this.storage = s;
        this.secondaryStorage = ss;
        this.api = api;
        this.tokenString = tokenString;
    }

    public abstract T getNewInstance();

    public Observable<List<T>> getListObservable(){
        return storage.getItemsObservable();
    }

    public void setProviderListener(ProviderListener listener){
        if(listener == null){
            throw new RuntimeException("ProviderListener should not be null");
        }
        this.listener = listener;
    }

    public T getItem(long id){
        return storage.getItem(id);
    }

    /**
     * The item is stored with flag 2 before the request, so local state changes at once; the
     * callbacks later overwrite that flag.
     */
    public void saveItem(long id, T item){

        item.setFlags(2);
        storage.createOrUpdate(item);

        notifyShowLoading();

        getSaveCall(id, getJsonObject(item)).enqueue(new Callback<S>() {
            @Override
            public void onResponse(Call<S> call, Response<S> response) {
                notifyHideLoading();
                // On success the subclass handles the item and the response body before the
                // listener is told the save finished.
                if(response.isSuccessful()){
                    onSaveResponseSuccess(item, response);

                    if(listener != null) {
                        listener.onItemSaved();
                    }
                }else {

                    // A rejected save resets the flag to FLAG_DEFAULT, while a network failure
                    // below keeps the item as FLAG_DIRTY; neither path removes it from storage.
                    item.setFlags(Constants.FLAG_DEFAULT);
                    storage.createOrUpdate(item);

                    notifyBadRequest(response);
                }
            }

            @Override
            public void onFailure(Call<S> call, Throwable t) {
                notifyHideLoading();
                item.setFlags(Constants.FLAG_DIRTY);
                storage.createOrUpdate(item);

            }
        });
    }

    private void notifyHideLoading() {
        if(listener != null) listener.hideLoading();
    }

    private void notifyShowLoading() {
        if(listener != null) listener.showLoading();
    }

    protected abstract void onSaveResponseSuccess(T item, Response<S> response);

    /**
     * Any IOException, UnknownHostException included, is reported as a network failure; every
     * other throwable goes to onUnexpectedError.
     */
    protected void notifyApiRequestFailure(Throwable t){
        if (t instanceof UnknownHostException || t instanceof IOException){
            if(listener != null) listener.onNetworkFailure();
        }else{
            if(listener != null) listener.onUnexpectedError();
        }
    }

    private void removeItemFromLocal(T item){
        storage.removeItem(storage.getId(item));
    }

    /**
     * The message comes from the subclass, so a listener can log which operation failed along with
     * the raw response.
     */
    protected void notifyBadRequest(Response response)  {
        if(listener != null) listener.onBadRequest(response, getSaveErrorLogMessage());
    }


    public void deleteItem(long id, T item){
        // The item is marked deleted and stored before the request; a rejected delete restores
        // FLAG_DEFAULT, while a network failure keeps FLAG_DELETED in storage.
        item.setFlags(Constants.FLAG_DELETED);
        storage.createOrUpdate(item);

        notifyShowLoading();

        getDeleteCall(id).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                notifyHideLoading();
                if(response.isSuccessful()){
                    // Only a successful response removes the item, using the id passed in rather
                    // than the one stored on the item.
                    processDeleteResponse(id);
                    if(listener != null) listener.onItemDeleted();

                }else{
                    item.setFlags(Constants.FLAG_DEFAULT);
                    storage.createOrUpdate(item);

                    notifyBadRequest(response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                notifyHideLoading();
                item.setFlags(Constants.FLAG_DELETED);
                storage.createOrUpdate(item);

            }
        });

    }

    protected abstract Call<S> getSaveCall(long id, JsonObject jsonObject);

    protected abstract JsonObject getJsonObject(T item);

    protected abstract Call<Void> getDeleteCall(long id);

    protected abstract String getSaveErrorLogMessage();


    private void processDeleteResponse(long id) {
        storage.removeItem(id);
    }



    /**
     * Receives loading, error and completion signals from saves, deletes and paged loads.
     */
    public interface ProviderListener {

        void showLoading();

        void hideLoading();

        void onNetworkFailure();

        void onUnexpectedError();

        void onBadRequest(Response<?> response, String errorLogMessage);

        void onItemSaved();

        void onItemDeleted();
    }

    /**
     * Empty defaults, so a caller overrides only the events it cares about.
     */
    public abstract static class ProviderListenerAdapter implements ProviderListener {

        public void showLoading(){}

        public void hideLoading(){}

        public void onNetworkFailure(){}

        public void onUnexpectedError(){}

        public void onBadRequest(Response<?> response, String errorLogMessage)  { }

        public void onItemSaved(){}

        public void onItemDeleted() {}
    }
}
