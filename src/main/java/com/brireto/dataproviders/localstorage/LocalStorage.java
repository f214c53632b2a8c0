/*
 * Contract for the local stores the providers use: lookup by id or position, single and bulk
 * writes, dirty-row queries, local id assignment and a stream of list changes.
 */
package com.brireto.dataproviders.localstorage;

import io.reactivex.Observable;

import java.util.List;

public interface LocalStorage<T> {
    void removeItem(long id);

    T getItem(long id);

    T getItem(int pos);

    void addItems(List<T> incomes);

    T createOrUpdate(T income);

    List<T> getItems();

    List<T> getDirtyItems();

    long count();

    Observable<List<T>> getItemsObservable();

    long getId(T item);

    String getPrimaryKeyName();

    long getNewLocalId();

    boolean storageClosed();

}
