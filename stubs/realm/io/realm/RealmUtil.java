// Stands in for the Realm debug helper that counts open instances (the store behind it is in-memory).
package io.realm;

public class RealmUtil {
    public static int getRealmCount() {
        return Realm.OPEN.get();
    }
}
