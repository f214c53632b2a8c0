// Stands in for Realm's query builder over the in-memory store. Conditions are joined by AND; or()
// starts another group of AND-joined conditions. Field names may follow links ("category_obj.id").
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final Realm realm;
    final Store store;
    private final Class<E> clazz;
    private final RealmResults<E> base;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Store store, Class<E> clazz, RealmResults<E> base) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.base = base;
        groups.add(new ArrayList<>());
    }

    /**
     * Field names are looked up only when the query runs and a row is tested, so an unknown name
     * fails late or, on an empty table, not at all; Realm throws IllegalArgumentException as soon
     * as the condition is added.
     */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        groups.get(groups.size() - 1).add(o -> test.test(Store.valueAt(o, fieldName)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> Store.same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> !Store.same(v, value));
    }

    public RealmQuery<E> lessThan(String fieldName, Object value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) < 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object value) {
        return add(fieldName, v -> v != null && Store.compare(v, value) >= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, v -> v != null && ((String) v).contains(value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, v -> v != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, Sort.ASCENDING);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return run().size();
    }

    RealmQuery<E> narrow(RealmResults<E> results) {
        return new RealmQuery<>(realm, store, clazz, results);
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        // No thread check is made here, unlike Realm, which throws IllegalStateException when a
        // query is used on a thread other than its Realm's.
        synchronized (store) {
            List<E> found = new ArrayList<>();
            for (Object o : base != null ? base.rows() : store.table(clazz)) {
                if (matches(o)) found.add((E) o);
            }
            return found;
        }
    }

    private boolean matches(Object o) {
        for (List<Predicate<Object>> group : groups) {
            boolean all = true;
            for (Predicate<Object> p : group) {
                if (!p.test(o)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }
}
