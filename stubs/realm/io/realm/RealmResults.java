// Stands in for Realm's live query results: a List that runs its query again when read after the
// in-memory store has changed. Iterators walk the contents as they were when the iterator began.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    List<E> rows() {
        synchronized (query.store) {
            if (version != query.store.version) {
                List<E> found = query.run();
                if (sortField != null) {
                    found.sort((a, b) -> Store.compare(Store.valueAt(a, sortField), Store.valueAt(b, sortField)));
                    if (sortOrder == Sort.DESCENDING) Collections.reverse(found);
                }
                rows = Collections.unmodifiableList(found);
                version = query.store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        // An unknown field fails only when these results are read; Realm rejects it here.
        return new RealmResults<>(query, fieldName, sortOrder);
    }

    public RealmQuery<E> where() {
        return query.narrow(this);
    }

    public boolean deleteAllFromRealm() {
        query.store.checkWrite();
        List<E> found = rows();
        query.store.delete(found);
        return !found.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener is accepted here; Realm throws IllegalArgumentException for one.
        listeners.add(listener);
        query.realm.watch(this);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    // False once nobody listens any more.
    boolean notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners) listener.onChange(this);
        return !listeners.isEmpty();
    }
}
