/*
 * Returns a detached copy of a managed Realm object, or the same instance if it is already
 * unmanaged.
 */
package com.brireto.realm;

import io.realm.Realm;
import io.realm.RealmObject;

public class RealmUtils {

    //Create a unManaged copy of an object
    public static <T extends RealmObject> T getUnmanaged(Realm realm, T realmModel) {
        if (realmModel.isManaged()) {
            return (T) realm.copyFromRealm(realmModel);
        } else {
            return realmModel;
        }
    }
}
