// Stands in for Realm's database handle, over an in-memory store per configuration. As with Realm,
// getInstance hands one reference-counted instance per thread and configuration, one thread at a
// time writes, and change listeners hear of every commit (on their own thread's looper when the
// commit came from another thread). executeTransactionAsync runs the transaction at once.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Realm implements Closeable {
    static final AtomicInteger OPEN = new AtomicInteger();
    private static final ThreadLocal<Map<String, Realm>> CACHE = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };
    static volatile Context context;

    private final RealmConfiguration configuration;
    final Store store;
    private final Thread thread = Thread.currentThread();
    private final Handler handler;
    private int references = 1;
    private boolean closed;
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();
    private final Set<RealmResults<?>> watched = Store.identitySet();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
        store.realms.add(this);
        OPEN.incrementAndGet();
    }

    // The store lives only in memory, so a newly started app begins with empty stores.
    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
        Store.reset();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Store store = Store.get(configuration.getPath());
        Map<String, Realm> cache = CACHE.get();
        // The cache is keyed on the path alone, so an open instance for the same file is handed
        // out whatever the configuration; Realm throws IllegalArgumentException when a differing
        // configuration opens a file that is already open.
        Realm realm = cache.get(configuration.getPath());
        if (realm != null && !realm.closed && realm.store == store) {
            realm.references++;
            return realm;
        }
        realm = new Realm(configuration, store);
        cache.put(configuration.getPath(), realm);
        return realm;
    }

    // This thread's open instance on the store, if any.
    static Realm cached(Store store) {
        for (Realm realm : CACHE.get().values()) {
            if (realm.store == store && !realm.closed) return realm;
        }
        return null;
    }

    @Override
    public void close() {
        if (closed || --references > 0) return;
        if (isInTransaction()) cancelTransaction();
        closed = true;
        OPEN.decrementAndGet();
        CACHE.get().remove(configuration.getPath(), this);
        store.realms.remove(this);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only closing is checked in this stub, unlike Realm, which also throws IllegalStateException
     * when an instance is used on a thread other than the one that opened it.
     */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    // ---- transactions

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    public void beginTransaction() {
        checkOpen();
        if (isInTransaction()) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.begin();
    }

    public void commitTransaction() {
        if (!isInTransaction()) throw new IllegalStateException("Changes cannot be committed outside a write transaction.");
        store.commit();
        for (Realm realm : store.realms) realm.changed();
    }

    public void cancelTransaction() {
        if (!isInTransaction()) throw new IllegalStateException("No write transaction to cancel.");
        store.cancel();
    }

    /**
     * A null transaction gets no check of its own here and fails only after the write has begun,
     * which is then cancelled; Realm rejects it first with IllegalArgumentException.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    // ---- objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, store, clazz, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        store.checkWrite();
        return store.create(clazz, null, false);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        store.checkWrite();
        return store.create(clazz, primaryKeyValue, true);
    }

    public <E extends RealmModel> E createObjectFromJson(Class<E> clazz, JSONObject json) {
        store.checkWrite();
        try {
            return clazz.cast(store.fromJson(clazz, json, false));
        } catch (JSONException e) {
            throw new RealmException("Could not map Json", e);
        }
    }

    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, String json) {
        store.checkWrite();
        try {
            return clazz.cast(store.fromJson(clazz, new JSONObject(json), true));
        } catch (JSONException e) {
            throw new RealmException("Could not create Json object from string", e);
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copyIn(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> out = new ArrayList<>();
        for (E object : objects) out.add(copyToRealmOrUpdate(object));
        return out;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E object, boolean update) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkWrite();
        return (E) store.copy(object, update, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        return (E) store.detach(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E object : objects) out.add((E) store.detach(object, done));
        return out;
    }

    public <E extends RealmModel> void delete(Class<E> clazz) {
        store.checkWrite();
        store.delete(new ArrayList<>(store.table(clazz)));
    }

    public void deleteAll() {
        store.checkWrite();
        store.deleteAll();
    }

    // ---- notifications

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        // Any listener is accepted here, even null or on a thread without a looper, where
        // changed() then runs it on the committing thread; Realm throws IllegalArgumentException
        // for null and IllegalStateException on a thread without a looper.
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }

    void watch(RealmResults<?> results) {
        synchronized (watched) {
            watched.add(results);
        }
    }

    private void changed() {
        if (handler == null || thread == Thread.currentThread()) deliver();
        else handler.post(this::deliver);
    }

    private void deliver() {
        if (closed) return;
        for (RealmChangeListener<Realm> listener : listeners) listener.onChange(this);
        List<RealmResults<?>> results;
        synchronized (watched) {
            results = new ArrayList<>(watched);
        }
        for (RealmResults<?> r : results) {
            if (!r.notifyListeners()) {
                synchronized (watched) {
                    watched.remove(r);
                }
            }
        }
    }
}
