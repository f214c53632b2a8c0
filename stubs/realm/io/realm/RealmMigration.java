// Stands in for Realm's migration callback. The in-memory store starts empty on every run, so
// there is never an older schema and nothing calls it on its own.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
