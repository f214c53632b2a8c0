/*
 * Realm storage for TripUnclassified that mirrors the Trip storage: queries skip rows flagged
 * deleted or with zero distance, and new local items take their id from getNewLocalId.
 */
package com.brireto.dataproviders.localstorage

import com.brireto.realm.Constants
import com.brireto.realm.TripUnclassified

import io.realm.Realm
import io.realm.RealmResults

class TripUnclassifiedRealmStorage(realm: Realm) : BaseRealmStorage<TripUnclassified>(realm),
    AgeQueryLocalStorage<TripUnclassified> {

    override fun getId(item: TripUnclassified) = item.id

    /**
     * The distance field name comes from the property reference, while flags is a literal string.
     */
    override fun getDefaultRealmResults(): RealmResults<TripUnclassified> =
        realm.where(TripUnclassified::class.java)
            .notEqualTo("flags", Constants.FLAG_DELETED)
            .notEqualTo(TripUnclassified::distance.name, 0.0)
            .findAll()

    override fun getItemClass() = TripUnclassified::class.java

    override fun setLocalId(item: TripUnclassified) {
        item.id = getNewLocalId()
    }

    /**
     * Runs the default filters, then keeps only items whose TripUnclassified.getDate time is
     * strictly greater than newerThan. The result is a list of copies taken out of Realm.
     */
    override fun getItemsNewerThan(newerThan: Long): List<TripUnclassified> {
        return realm.where(TripUnclassified::class.java)
            .notEqualTo("flags", Constants.FLAG_DELETED)
            .notEqualTo(TripUnclassified::distance.name, 0.0)
            .findAll().asSequence()
            .filter { TripUnclassified.getDate(it).time > newerThan }
            .let { realm.copyFromRealm(it.toList()) }
    }

}
