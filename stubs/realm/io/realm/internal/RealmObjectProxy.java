// Stands in for Realm's generated-proxy interface. The in-memory store keeps plain model instances,
// so nothing implements it and the models' instanceof checks are always false.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
