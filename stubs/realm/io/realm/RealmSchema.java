// Stands in for Realm's editable schema. The in-memory store takes its schema from the model
// classes, so every class name answers with a schema whose edits change nothing.
package io.realm;

public class RealmSchema {
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }

    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema();
    }
}
