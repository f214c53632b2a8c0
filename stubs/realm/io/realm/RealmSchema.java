// Stands in for Realm's editable schema. The in-memory store takes its schema from the model
// classes, so every class name answers with a schema whose edits change nothing in the store.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> schemas = new HashMap<>();

    public RealmObjectSchema get(String className) {
        return schemas.computeIfAbsent(className, name -> new RealmObjectSchema());
    }

    public RealmObjectSchema create(String className) {
        return get(className);
    }
}
