// Stands in for Realm's schema-less Realm, which migrations receive. It works on the in-memory
// store of its configuration, which holds no schema-less objects.
package io.realm;

import java.io.Closeable;

public class DynamicRealm implements Closeable {
    private final Store store;
    private final RealmSchema schema = new RealmSchema();

    private DynamicRealm(Store store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(Store.get(configuration.getPath()));
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(null, store, DynamicRealmObject.class, null);
    }

    @Override
    public void close() {
    }
}
