/*
 * Realm storage for Trip whose queries skip trips flagged deleted or with zero distance. New local
 * trips get their id from getNewLocalId.
 */
package com.brireto.dataproviders.localstorage

import com.brireto.realm.Constants
import com.brireto.realm.Trip

import io.realm.Realm
import io.realm.RealmResults

class TripRealmStorage(realm: Realm) : BaseRealmStorage<Trip>(realm),
    AgeQueryLocalStorage<Trip> {

    override fun getId(item: Trip) = item.id

    override fun getDefaultRealmResults(): RealmResults<Trip> =
        realm.where(Trip::class.java)
            .notEqualTo("flags", Constants.FLAG_DELETED)
            .notEqualTo("distance", 0.0)
            .findAll()

    override fun getItemClass() = Trip::class.java

    override fun setLocalId(item: Trip) {
        item.id = getNewLocalId()
    }

    /**
     * Filters the same query in memory by the trip date, keeping only times strictly greater than
     * newerThan, so a trip dated exactly at the threshold is left out. The matches are returned as
     * copies taken out of Realm.
     */
    override fun getItemsNewerThan(newerThan: Long): List<Trip> {
        return realm.where(Trip::class.java)
            .notEqualTo("flags", Constants.FLAG_DELETED)
            .notEqualTo("distance", 0.0)
            .findAll().asSequence()
            .filter { Trip.getDate(it).time > newerThan }
            .let { realm.copyFromRealm(it.toList()) }
    }

}
