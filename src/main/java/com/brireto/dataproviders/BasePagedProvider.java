/*
 * Extends the base provider with page-by-page loading from the server into local storage. getItems
 * and hasMore enqueue asynchronous page requests through the subclass's getPagedCall. One shared
 * callback appends each page's results to storage and keeps the last page received; that page's
 * next link decides whether hasMore fetches again. Callers read items from the storage observable,
 * not from these calls' return values. Loading and empty-state signals reach only a listener set
 * through the PagedProviderListener overload.
 */
package com.brireto.dataproviders;

import com.brireto.dataproviders.localstorage.LocalStorage;
import com.brireto.model.Page;
import com.brireto.realm.HasFlags;
import com.brireto.server.BriretoApiService;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BasePagedProvider<T extends HasFlags, S> extends BaseProvider<T,S> {

    /**
     * Set only by the overload below; a listener given through the base setter leaves this null,
     * so paged UI signals are skipped.
     */
    protected PagedProviderListener pagedListener;

    public BasePagedProvider(LocalStorage<T> s, LocalStorage<S> ss, BriretoApiService api, String tokenString, Page<T> page){
        super(s, ss, api, tokenString);
        this.page = page;
    }

    protected abstract Call<Page<T>> getPagedCall(long pageNumber);

    /**
     * Overloads the base setter; storing the same object in both fields lets the base class report
     * save, delete and error events to it as well.
     */
    public void setProviderListener(PagedProviderListener listener){
        if(listener == null){
            throw new RuntimeException("Provider pagedListener should not be null");
        }
        this.listener = listener;
        this.pagedListener = listener;
    }

    protected Page<T> page;

    private Callback<Page<T>> pagedCallback = new Callback<Page<T>>() {


        @Override
        public void onResponse(Call<Page<T>> call, Response<Page<T>> response) {
            if(pagedListener != null) pagedListener.hideLoading();
            // hideLoading has already run before this check, so the spinner is cleared even when
            // storage is closed and the page is dropped.
            if(storage.storageClosed()) return;
            if(response.isSuccessful()) {
               // The received page replaces the current one even when its results are empty, so
               // hasMore still sees its next link.
               page = response.body();
                if (page.getResults() == null || page.getResults().size() == 0){
                    // The empty layout is shown only when nothing was stored before; an empty
                    // later page leaves existing items visible.
                    if(storage.count() == 0 && pagedListener != null){
                        pagedListener.showEmptyLayout();
                    }
                }else{

                    storage.addItems(page.getResults());
                }

            } else {
               notifyBadRequest(response);
            }

        }

        @Override
        public void onFailure(Call<Page<T>> call, Throwable t) {
            if(pagedListener != null) pagedListener.hideLoading();
            notifyApiRequestFailure(t);
        }
    };

    public Observable<List<T>> getListObs(){
        return storage.getItemsObservable();
    }

    public List<T> getItems(){
        if(storage.count() == 0){
            if(pagedListener != null) pagedListener.showLoading();
        }
        // The request is asynchronous, so the returned list is storage as it stood before page 1
        // arrives; new results come through getListObs.
        getPagedCall(1).enqueue(pagedCallback);

        return storage.getItems();

    }

    public boolean hasMore(){

        // With no page yet, page 1 is requested and true is returned so the caller keeps asking.
        if(page == null){
            loadMoreItems(1);
            return true;
        }

        boolean hasMorePages = this.page.getNext() != null;

        // Checking also triggers the fetch: a page whose next link points to page 3 enqueues page
        // 3 and returns true.
        if(hasMorePages) loadMoreItems(page.getPageFromNext());

        return hasMorePages;
    }

    private void loadMoreItems(long page){

        // The loading indicator is shown here only when items already exist, the reverse of
        // getItems, which shows it only for empty storage.
        if(storage.count() > 0){
            if(pagedListener != null) pagedListener.showLoading();
        }

        getPagedCall(page).enqueue(pagedCallback);
    }

    public interface PagedProviderListener extends ProviderListener{

        void showEmptyLayout();

        void savePage(Page page, String errorLogMessage);

    }

    /**
     * Stays abstract because savePage has no default, so subclasses must supply it.
     */
    public abstract static class PagedProviderListenerAdapter implements PagedProviderListener {
        @Override
        public void showLoading() {
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public void onNetworkFailure() {
        }

        @Override
        public void onUnexpectedError() {
        }

        @Override
        public void showEmptyLayout() {
        }

        @Override
        public void onBadRequest(Response<?> response, String errorLogMessage)  {
        }

        @Override
        public void onItemSaved() {

        }

        @Override
        public void onItemDeleted() {

        }
    }
}
