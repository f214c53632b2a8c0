/*
 * Keeps a live Realm query over one model type and hands callers detached copies, so returned
 * objects stay usable outside Realm transactions. Subclasses supply the query, the model class,
 * the id accessor and how a local id is set. The constructor calls getDefaultRealmResults before
 * any subclass field is assigned, so that method may rely only on realm. The items field is shared
 * state: change listeners replace it with each refreshed result, and getItems, getItem(int) and
 * count read it. Writes run in synchronous transactions, except addItems, which runs
 * asynchronously.
 */
package com.brireto.dataproviders.localstorage;

import com.brireto.realm.Constants;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposables;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseRealmStorage<T extends RealmModel> implements LocalStorage<T> {

    protected final Realm realm;
    /**
     * Holding the results keeps the query live; onChange reassigns it, so later reads see the
     * newest rows.
     */
    protected RealmResults<T> items;
    private Observable<List<T>> itemListObs;

    public BaseRealmStorage(Realm realm) {
        this.realm = realm;
        this.items = getDefaultRealmResults();
        createListObservable();
    }

    private void createListObservable() {
        // Cold observable: each subscriber registers its own listener on the current results, and
        // disposing the subscription removes that listener.
        itemListObs = Observable.create(new ObservableOnSubscribe<List<T>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<T>> e) throws Exception {
                final RealmChangeListener<RealmResults<T>> changeListener = new RealmChangeListener<RealmResults<T>>() {
                    @Override
                    public void onChange(RealmResults<T> incomeTransactions) {
                        items = incomeTransactions;
                        if (!e.isDisposed()) {
                            e.onNext(getItems());
                        } else {
                            // A change that arrives after disposal detaches this listener instead
                            // of emitting.
                            items.removeChangeListener(this);
                        }

                    }
                };
                items.addChangeListener(changeListener);

                e.setDisposable(Disposables.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        items.removeChangeListener(changeListener);
                    }
                }));
            }
        });
    }

    @Override
    public List<T> getItems() {
        return realm.copyFromRealm(items);
    }

    @Override
    public Observable<List<T>> getItemsObservable() {
        // sample emits only the newest list from each 500 ms window and skips windows with no
        // change, so a burst of writes yields one emission.
        return itemListObs.sample(500, TimeUnit.MILLISECONDS);
    }

    @Override
    public void removeItem(long id) {
        // Looks up by primary key across the whole table, not just the default query, so rows
        // hidden by flags can still be deleted; when nothing matches, nothing is written.
        RealmModel obj = realm.where(getItemClass()).equalTo(getPrimaryKeyName(), id).findFirst();
        if(obj!=null) {
            realm.beginTransaction();
            RealmObject.deleteFromRealm(obj);
            realm.commitTransaction();
        }
    }

    @Override
    public T getItem(long id) {
        if(realm.isClosed())return null;
        RealmModel obj = realm.where(getItemClass()).equalTo(getPrimaryKeyName(), id).findFirst();
        if (obj != null) {
            return (T) realm.copyFromRealm(obj);
        }

        return null;
    }

    @Override
    public T getItem(int position) {
        // The position is an index in the default query's order.
        if (position < items.size()) {
            return realm.copyFromRealm(items.get(position));
        } else {
            return null;
        }

    }

    @Override
    public void addItems(List<T> incomes) {
        if (realm.isClosed()) {
            return;
        }
        // Returns before the write commits; subscribers see the new rows only when the change
        // listener fires.
        realm.executeTransactionAsync(new ItemsTransaction<T>(incomes));
    }

    @Override
    public T createOrUpdate(T income) {
        // Id 0 marks an object that was never stored, so it gets a local id first; an existing id
        // makes copyToRealmOrUpdate replace that row.
        if(getId(income)==0) {
            setLocalId(income);
        }
        realm.beginTransaction();
        T out = realm.copyToRealmOrUpdate(income);
        realm.commitTransaction();
        return realm.copyFromRealm(out);
    }

    @Override
    public List<T> getDirtyItems() {
        RealmResults<T> dirtyItems = realm.where(getItemClass()).equalTo("flags", Constants.FLAG_DIRTY).findAll();
        return realm.copyFromRealm(dirtyItems);
    }

    @Override
    public long count() {
        return items.size();
    }

    @Override
    public String getPrimaryKeyName() {
        return "id";
    }

    @Override
    //Local ids are negative; the next one is one below the lowest local id in use, or -1 if there is none.
    public long getNewLocalId() {
        try {
            // The ascending sort puts the most negative id first. With ids -1 and -3 stored, first
            // is -3 and the result is -4. With no negative ids, first throws, and the catch
            // returns -1.
            T incJustGreaterThanZero = realm.where(getItemClass()).lessThan(getPrimaryKeyName(), 0).findAll()
                    .sort(getPrimaryKeyName(), Sort.ASCENDING).first();
            return getId(incJustGreaterThanZero) - 1;
        } catch (IndexOutOfBoundsException e) {
            return -1;
        }
    }

    @Override
    public boolean storageClosed() {
        return realm.isClosed();
    }

    protected abstract RealmResults<T> getDefaultRealmResults();

    protected abstract Class<T> getItemClass();

    protected abstract void setLocalId(T item);


    private static class ItemsTransaction<T extends RealmModel> implements Realm.Transaction {

        List<T> items;

        public ItemsTransaction(List<T> items) {
            this.items = items;
        }

        @Override
        public void execute(Realm realm) {
            // Runs on Realm's background thread with that thread's Realm instance; incoming rows
            // whose primary key already exists replace the stored ones.
            realm.copyToRealmOrUpdate(items);
        }
    }
}
