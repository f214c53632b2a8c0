// Stands in for Realm's change listener; the in-memory store calls it after each commit.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
