// Stands in for Realm's base class of stored objects. In the in-memory store a managed object is the
// stored instance itself; this class keeps no state, so Gson and Parcelable see only model fields.
// The statics serve RealmModel classes as well.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        Store store = Store.owner(object);
        if (store == null) {
            if (Store.wasDeleted(object)) {
                throw new IllegalStateException("Object malformed: it was already deleted from Realm.");
            }
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.checkWrite();
        store.delete(Collections.singletonList(object));
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        return Store.owner(object) != null || !Store.wasDeleted(object);
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public final boolean isValid() {
        return isValid(this);
    }

    public boolean isManaged() {
        return Store.owner(this) != null || Store.wasDeleted(this);
    }

    public Realm getRealm() {
        Store store = Store.owner(this);
        return store == null ? null : Realm.cached(store);
    }
}
