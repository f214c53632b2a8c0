/*
 * Adds paged downloading to a data manager. pullMore asks the subclass for the next page number
 * from the stored page and enqueues that page's call. Each successful page is written to Realm in
 * one transaction. Outcomes are published as PagedDataEvent values on one static subject shared by
 * all paged managers, told apart by the type name in the message. mIsPulling is set while a
 * request is in flight and cleared on both response paths.
 */
package com.brireto.datamanagers;

import android.content.Context;
import android.util.Log;

import com.brireto.application.BriretoApplication;
import com.brireto.baseui.BaseContainedView;
import com.brireto.model.Page;
import com.brireto.realm.Trip;
import com.brireto.taxbotvoice.VoiceDebugLog;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.exceptions.RealmException;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public abstract class BasePagedDataManager<T extends RealmModel> extends BaseDataManager<T> {

    /**
     * Static, so a subscriber sees events from every paged manager; a PublishSubject delivers only
     * events emitted after subscription.
     */
    private static final PublishSubject<PagedDataEvent> pagedDataSubj = PublishSubject.create();

    /**
     * Typed as Observable, so subscribers cannot emit through it without a cast.
     */
    public static Observable<PagedDataEvent> pagedDataObservable = pagedDataSubj;
    /**
     * Set when a request starts and cleared in both onResponse and onFailure; pullMore does not
     * check it, so callers consult isPulling.
     */
    private boolean mIsPulling = false;

    public BasePagedDataManager(Class<T> serverClass, BaseContainedView baseContainedView) {
        super(serverClass, baseContainedView);
    }

    public BasePagedDataManager(Class<T> serverClass, Context context, Realm realm) {
        super(serverClass, context, realm);
    }

    protected abstract Page<T> getPage();

    public abstract int getServerCount();

    protected abstract void savePageToPrefs(Page<T> page);

    protected abstract Call<Page<T>> getPageCall(long pageNum);

    protected abstract String getTypeName();



    private void pullPage(long pageNumber) {
        mIsPulling = true;
        Log.e("PULL PAGE", "Page: " + pageNumber);
        Call<Page<T>> tripPageCall = getPageCall(pageNumber);

        tripPageCall.enqueue(new Callback<Page<T>>() {
            @Override
            public void onResponse(Call<Page<T>> call, Response<Page<T>> response) {
                mIsPulling = false;
                // A non-2xx response publishes an error event and leaves Realm and the stored page
                // untouched.
                if (response.isSuccessful()) {
                    serverPageResponse(response);
                } else {
                    PagedDataEvent pagedDataEvent = new PagedDataEvent("Error pulling page of type " + getTypeName() + " from Server", PagedEventType.DATA_UPDATE_ERROR);
                    pagedDataSubj.onNext(pagedDataEvent);
                }
            }

            @Override
            public void onFailure(Call<Page<T>> call, Throwable t) {
                mIsPulling = false;
                t.printStackTrace();
                PagedDataEvent pagedDataEvent = new PagedDataEvent("Error pulling page of type " + getTypeName() + " from Server", PagedEventType.DATA_UPDATE_ERROR);
                pagedDataSubj.onNext(pagedDataEvent);
            }
        });
    }

    private void serverPageResponse(Response<Page<T>> response) {
        // Returns without publishing any event when the Realm closed before the response arrived.
        if (mRealm.isClosed()) {
            return;
        }
        BriretoApplication app = (BriretoApplication) mContext.getApplicationContext();
        VoiceDebugLog debugLog = app.getVoiceDebugLog();

        Page<T> page = response.body();
        // Page metadata is saved before the items, so it is kept even if the Realm write below
        // fails.
        savePageToPrefs(page);
        List<T> serverList = page.getResults();
        // Trips are recognised by the simple class name of the first element; only then is every
        // item cast to Trip and logged. An empty page skips this step.
        if (!serverList.isEmpty() && serverList.get(0).getClass().getSimpleName().equals(Trip.class.getSimpleName())) {
            Timber.d("CHECK PULLED TRIPS");

            for (int i = 0; i < serverList.size(); i++) {
                debugLog.addLogToExistingTrip(((Trip) serverList.get(i)), "Trip from server UserPullData");
            }
        }
        // The debug log is saved for every page, whether or not it held trips.
        debugLog.saveLog();
        try {
            mRealm.beginTransaction();

            // The whole page goes in one transaction, so on a RealmException none of its items are
            // stored and an error event is published.
            mRealm.copyToRealmOrUpdate(serverList);

            mRealm.commitTransaction();

            PagedDataEvent pagedDataEvent = new PagedDataEvent(getTypeName() + " data updated", PagedEventType.DATA_UPDATE);
            pagedDataSubj.onNext(pagedDataEvent);
        } catch (RealmException e) {
            mRealm.cancelTransaction();
            PagedDataEvent pagedDataEvent = new PagedDataEvent("Error saving items of type " + getTypeName() + " to realm", PagedEventType.DATA_UPDATE_ERROR);
            pagedDataSubj.onNext(pagedDataEvent);
        }
    }



    public void pullMore() {
        long nextPage = getPage().getPageFromNext();
        // -1 means there is no next page, so nothing is requested.
        if (nextPage == -1) {
            return;
        }
        pullPage(nextPage);
    }

    public boolean morePagesAvailable() {
        // The next link counts as absent when it is null or holds the literal text "null".
        return getPage().getNext() != null && !getPage().getNext().equals("null");
    }

    @Override
    void onItemDeleted() {
        // Lowers the stored page's count by one; a server count of 25 becomes 24.
        Timber.d("ITEM DELETED");
        int serverCount = getServerCount();
        int newServerCount = serverCount - 1;
        getPage().setCount(newServerCount);
    }

    public boolean isPulling() {
        return mIsPulling;
    }

    public enum PagedEventType {
        DATA_UPDATE, DATA_UPDATE_ERROR
    }

    /**
     * The message is readable text naming the type; the type field tells an update from an error.
     */
    public static class PagedDataEvent {
        private String mMessage;
        private PagedEventType mType;

        public PagedDataEvent(String message, PagedEventType type) {
            mMessage = message;
            mType = type;
        }

        public String getMessage() {
            return mMessage;
        }

        public PagedEventType getType() {
            return mType;
        }
    }
}
