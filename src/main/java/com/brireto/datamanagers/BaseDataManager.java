/*
 * Keeps Realm-stored records of one model type in step with a REST server, using Retrofit calls
 * that subclasses build. Records not yet known to the server carry a zero or negative id, so a
 * push sends a create call for them and an update call for positive ids. On a successful push, the
 * server's copy replaces the local row inside a Realm transaction. When the asynchronous save hits
 * a network failure, it stores the item locally with the dirty flag instead. List reads skip rows
 * flagged as deleted, and every method works on the one Realm and Context set at construction.
 */
package com.brireto.datamanagers;

import android.content.Context;
import android.util.Log;

import com.brireto.R;
import com.brireto.application.BriretoApplication;
import com.brireto.baseui.BaseContainedView;
import com.brireto.library.BriretoCrashLogger;
import com.brireto.library.Utils;
import com.brireto.realm.Constants;
import com.brireto.realm.User;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseDataManager<T extends RealmModel> {

    /**
     * Realm that every query and transaction of this manager runs on; it comes from the chosen
     * constructor and is not opened or closed here.
     */
    protected Realm mRealm;
    protected Context mContext;
    /**
     * Model class passed to every where() query; those queries filter on its "id" and "flags"
     * fields.
     */
    private Class<T> mType;

    /**
     * The id accessors let the shared logic tell server ids (positive) from local ones (zero or
     * negative) without knowing the model class.
     */
    protected abstract long getId(T item);

    protected abstract void setId(T item, long id);

    protected abstract int getFlags(T item);

    protected abstract void setFlags(T item, int flag);

    /**
     * Used for items whose id is zero or negative, so the server assigns a real id.
     */
    protected abstract Call<T> getCreateCall(T item, HashMap<String, Object> serverMap, User user);

    protected abstract Call<T> getUpdateCall(T item, HashMap<String, Object> serverMap, User user);

    protected abstract HashMap<String, Object> createServerMap(T item);

    protected abstract Call<Void> getDeleteCall(T item);

    /**
     * Called inside an open transaction before a local-only row is removed, so a subclass can copy
     * data from that row (oldItem) onto the server's copy (newItem) before it is stored.
     */
    protected abstract void mergeOldAndNewInstance(T newItem, T oldItem);

    abstract void onItemDeleted();

    /**
     * Chooses the call by id: id -4 or 0 gives the create call, id 120 the update call; the server
     * map and current user are built fresh for each push.
     */
    private Call<T> getPushCall(T item) {
        User user = getUser();
        HashMap<String, Object> serverMap = createServerMap(item);

        if (getId(item) <= 0) {
            return getCreateCall(item, serverMap, user);
        } else {
            return getUpdateCall(item, serverMap, user);
        }
    }

    private User getUser() {
        return User.getCurrent(mRealm);
    }


    /**
     * Uses the application-wide Realm for this context.
     */
    BaseDataManager(Class<T> classType, Context context) {
        init(context, BriretoApplication.getRealm(context), classType);
    }

    /**
     * Shares the Realm held by the view's container.
     */
    BaseDataManager(Class<T> classType, BaseContainedView baseContainedView) {
        init(baseContainedView.getContext(), baseContainedView.getContainer().getRealm(), classType);
    }

    BaseDataManager(Class<T> classType, Context context, Realm realm) {
        init(context, realm, classType);
    }

    private void init(Context context, Realm realm, Class<T> classType) {
        mType = classType;
        mContext = context;
        mRealm = realm;
    }

    /**
     * Returns the managed row, which also matches rows flagged as deleted; null when no row has
     * that id.
     */
    public T getFromId(long id) {
        return mRealm.where(mType).equalTo("id", id).findFirst();
    }

    /**
     * A detached copy lets the caller change fields without a transaction; null when no row
     * matches.
     */
    public T getCopyFromId(long id) {
        T managedVersion = mRealm.where(mType).equalTo("id", id).findFirst();
        if (managedVersion != null) {
            return mRealm.copyFromRealm(managedVersion);
        } else {
            return null;
        }
    }

    /**
     * Excludes rows whose flags equal FLAG_DELETED; query() applies the same filter for callers
     * that add their own conditions.
     */
    public RealmResults<T> getList() {
        return mRealm.where(mType).notEqualTo("flags", Constants.FLAG_DELETED).findAll();
    }

    public long getCount() {
        return mRealm.where(mType).notEqualTo("flags", Constants.FLAG_DELETED).count();
    }

    public RealmQuery<T> query() {
        return mRealm.where(mType).notEqualTo("flags", Constants.FLAG_DELETED);
    }

    /**
     * Returns a new negative id, lower than every existing local id
     */
    private long createNewId() {
        // Starting at 0 means that with no negative ids the result is -1; with ids -3 and -7 the
        // lowest is -7 and the result is -8.
        long lowestId = 0;
        for (T t : mRealm.where(mType).lessThan("id", 0).findAll()) {
            if (getId(t) < lowestId) {
                lowestId = getId(t);
            }
        }
        return lowestId - 1;
    }

    /**
     * Pushes the item asynchronously: a success stores the server's copy, an HTTP error only
     * reports through the callback, and a network failure stores the item locally as dirty.
     */
    public void save(final T item, final ActionListener<T> callback) {
        Call<T> pushCall = getPushCall(item);
        pushCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> originalRequest, Response<T> response) {
                if (response.isSuccessful()) {
                    mRealm.beginTransaction();
                    final T returnedCopyOnline = response.body();
                    // A local-only item comes back with a new positive id, so its old row must be
                    // removed or a duplicate would remain under the negative id.
                    if (getId(item) <= 0) {
                        mergeOldAndNewInstance(returnedCopyOnline, item);

                        try {
                            // deleteFromRealm throws IllegalArgumentException for an unmanaged
                            // item, so the stored row is then found by id and removed.
                            RealmObject.deleteFromRealm(item);
                        } catch (IllegalArgumentException e) {
                            T oldItem = mRealm.where(mType).equalTo("id", getId(item)).findFirst();
                            if (oldItem != null) {
                                RealmObject.deleteFromRealm(oldItem);
                            }
                        } catch (Exception e) {
                            if (mRealm.isInTransaction()) {
                                mRealm.cancelTransaction();
                            }
                            mRealm.beginTransaction();
                        }
                    }
                    // copyToRealmOrUpdate inserts or overwrites by primary key and returns the
                    // managed object handed to the callback.
                    final T copyFromRealm = mRealm.copyToRealmOrUpdate(response.body());
                    mRealm.commitTransaction();
                    if (callback != null) {
                        callback.onSuccess(copyFromRealm);
                    }
                } else {
                    // The error message is read from the response; Realm is left unchanged.
                    String errorMessage = Utils.getErrorMessageFromResponse(response, mContext.getResources(), null);
                    if (callback != null) {
                        callback.onError(errorMessage, R.string.error_server);
                    }
                }
            }

            @Override
            public void onFailure(Call<T> originalRequest, Throwable t) {
                saveLocal(item, callback);
            }
        });
    }

    /**
     * Blocks on execute(); returns true when the server accepted the item or answered 404 (the
     * local row is then removed), and false on other statuses or an IOException.
     */
    public boolean saveSynchronous(T item) {
        Call<T> pushCall = getPushCall(item);
        try {
            Response<T> response = pushCall.execute();
            if (response.isSuccessful()) {
                mRealm.beginTransaction();
                final T returnedCopyOnline = response.body();
                if (getId(item) <= 0) {
                    // The old row is looked up before setId overwrites the item's id with the
                    // server's, because after that the local id can no longer be used to find it.
                    T oldItem = mRealm.where(mType).equalTo("id", getId(item)).findFirst();
                    setId(item, getId(returnedCopyOnline));
                    if (oldItem != null) {
                        mergeOldAndNewInstance(returnedCopyOnline, oldItem);
                        RealmObject.deleteFromRealm(oldItem);
                    }
                }
                mRealm.copyToRealmOrUpdate(response.body());
                mRealm.commitTransaction();
                return true;
            } else {
                return handlePushServerError(item, response);
            }
        } catch (IOException e) {
            // An IOException can arise from execute() before any transaction or from reading the
            // error body, so the transaction is cancelled only if one is open.
            if (mRealm.isInTransaction()) {
                mRealm.cancelTransaction();
            }
        }
        return false;
    }

    /**
     * A 404 means the server no longer has the record, so the local row is removed and the push
     * counts as done; other statuses are logged with code and error body to the crash tracker and
     * logcat, then return false.
     */
    boolean handlePushServerError(T item, Response<T> response) throws IOException {
        if (response.code() == 404) {
            mRealm.beginTransaction();
            // The stored row is looked up by id, so a detached item is dropped too.
            T storedItem = mRealm.where(mType).equalTo("id", getId(item)).findFirst();
            if (storedItem != null) {
                RealmObject.deleteFromRealm(storedItem);
            }
            mRealm.commitTransaction();
            return true;
        }
        String statusMessage = "response code: " + response.code();
        String statusCode = "content: " + new String(response.errorBody().bytes());
        BriretoCrashLogger.INSTANCE.logMessageToServerTracker(statusMessage);
        BriretoCrashLogger.INSTANCE.logMessageToServerTracker(statusCode);
        BriretoCrashLogger.INSTANCE.logException(new RuntimeException("Brireto Sync Exception"));

        Log.e("Base Sync", statusMessage);
        Log.e("Base Sync", statusCode);
        return false;
    }

    /**
     * Without a caller listener, the outcome is shown as a debug notification; success and error
     * both use the same random id.
     */
    public T saveLocal(final T trip) {
        final int debugId = UUID.randomUUID().hashCode();
        return saveLocal(trip, new ActionListener<T>() {
            @Override
            public void onSuccess(T object) {
                BriretoApplication.debugNotification(mContext, "Trip Save", "Success local", debugId);
            }

            @Override
            public void onError(String errMsg, int errId) {
                BriretoApplication.debugNotification(mContext, "Trip Save", "Local save networkError: " + errMsg, debugId);
            }
        });
    }

    public T updateLocal(final T trip) {
        final int debugId = UUID.randomUUID().hashCode();
        return updateLocal(trip, new ActionListener<T>() {
            @Override
            public void onSuccess(T object) {
                BriretoApplication.debugNotification(mContext, "Trip Save", "Success local", debugId);
            }

            @Override
            public void onError(String errMsg, int errId) {
                BriretoApplication.debugNotification(mContext, "Trip Save", "Local save networkError: " + errMsg, debugId);
            }
        });
    }

    /**
     * Like saveLocal, but leaves the flags as they are, so FLAG_DIRTY is not set.
     */
    public T updateLocal(T item, ActionListener<T> listener) {
        // Returns null without calling the listener when the Realm is closed.
        if (mRealm.isClosed()) {
            return null;
        }
        T copyFromRealm = null;
        try {
            mRealm.beginTransaction();

            // Only id 0 gets a fresh negative id; a negative id is kept, so saving the same local
            // item again updates its row instead of adding one.
            if (getId(item) == 0) {
                long newId = createNewId();
                setId(item, newId);
            }
            copyFromRealm = mRealm.copyToRealmOrUpdate(item);
            mRealm.commitTransaction();

            if (listener != null) {
                listener.onSuccess(copyFromRealm);
            }

            return copyFromRealm;
        } catch (RealmException e) {
            BriretoCrashLogger.INSTANCE.logException(e);
            mRealm.cancelTransaction();
            if (listener != null) {
                listener.onError(e.getMessage(), R.string.saving_fail);
            }
            return null;
        }
    }

    /**
     * Stores the item with FLAG_DIRTY and gives an unsaved item (id 0) the next negative id; save
     * falls back to this when the network call fails.
     */
    T saveLocal(T item, ActionListener<T> listener) {
        if (mRealm.isClosed()) {
            return null;
        }
        T copyFromRealm;
        try {
            mRealm.beginTransaction();

            if (getId(item) == 0) {
                long newId = createNewId();
                setId(item, newId);
            }
            setFlags(item, Constants.FLAG_DIRTY);
            copyFromRealm = mRealm.copyToRealmOrUpdate(item);
            mRealm.commitTransaction();

            if (listener != null) {
                listener.onSuccess(copyFromRealm);
            }

            return copyFromRealm;
        } catch (RealmException e) {
            BriretoCrashLogger.INSTANCE.logException(e);
            mRealm.cancelTransaction();
            if (listener != null) {
                listener.onError(e.getMessage(), R.string.saving_fail);
            }
            return null;
        }
    }

    /**
     * When no row has the id, nothing happens and no listener is called.
     */
    public final void delete(long id, final ActionListener<Void> listener) {
        T item = getFromId(id);
        if (item != null) {
            delete(item, listener);
        }
    }

    public void delete(final T item,
                       final ActionListener<Void> listener) {

        // A null item or id 0 was never stored, so success is reported at once.
        if (item == null || getId(item) == 0) {
            listener.onSuccess(null);
            return;
        }

        // Negative ids exist only locally, so the row is removed without a server call.
        if (getId(item) < 0) {
            mRealm.beginTransaction();
            RealmObject.deleteFromRealm(item);
            mRealm.commitTransaction();
            listener.onSuccess(null);
            return;
        }

        final Call<Void> deleteCall = getDeleteCall(item);
        deleteCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A 404 counts as success because the record is already gone on the server; the
                // local row is then deleted too.
                if (!response.isSuccessful() && response.code() != 404) {
                    String errString = "";
                    try {
                        // errorBody() may be null and reading it may fail; either way the message
                        // stays empty.
                        errString = new String(response.errorBody().bytes());
                    } catch (IOException | NullPointerException ex) {
                    }
                    if (listener != null) {
                        listener.onError(errString, R.string.delete_fail_generic);
                    }
                } else {
                    mRealm.beginTransaction();
                    try {
                        RealmObject.deleteFromRealm(item);
                        mRealm.commitTransaction();
                    } catch (IllegalStateException e) {
                        mRealm.cancelTransaction();
                    }

                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onError("", R.string.delete_fail_generic);
            }
        });
    }

    /**
     * Realm.Transaction doing save's post-response work: it merges and removes a local-only old
     * item, stores the new one and reports it. Manager and listener are held weakly, and execute
     * does nothing once the manager is gone.
     */
    private static class SaveTransaction<T extends RealmModel> implements Realm.Transaction {


        private T newItem;
        private T oldItem;
        private WeakReference<ActionListener<T>> listenerRef;
        private Class<T> type;
        private WeakReference<BaseDataManager<T>> baseDMRef;

        SaveTransaction(T newItem, T oldItem, Class<T> type, ActionListener<T> listener, BaseDataManager<T> baseDataManager) {
            this.newItem = newItem;
            this.oldItem = oldItem;
            this.listenerRef = new WeakReference<ActionListener<T>>(listener);
            this.type = type;
            this.baseDMRef = new WeakReference<>(baseDataManager);
        }

        @Override
        public void execute(Realm realm) {

            if (baseDMRef.get() == null) {
                return;
            }

            if (baseDMRef.get().getId(oldItem) <= 0) {
                baseDMRef.get().mergeOldAndNewInstance(newItem, oldItem);

                try {
                    RealmObject.deleteFromRealm(oldItem);
                } catch (IllegalArgumentException e) {
                    T oldItem = realm.where(type).equalTo("id", baseDMRef.get().getId(this.oldItem)).findFirst();
                    if (oldItem != null) {
                        RealmObject.deleteFromRealm(oldItem);
                    }
                } catch (Exception e) {

                }
            }

            // newItem is replaced by its managed copy so the listener receives the stored object.
            newItem = realm.copyToRealmOrUpdate(newItem);

            if (listenerRef.get() != null) {
                listenerRef.get().onSuccess(newItem);
            }
        }
    }
}
