/*
 * Realm storage for RecognitionData keyed by pointStart, which is also reported as the primary key
 * name. New local items get the current time in milliseconds as their key, and getDirtyItems
 * returns all items.
 */
package com.brireto.dataproviders.localstorage

import com.brireto.realm.RecognitionData

import io.realm.Realm
import io.realm.RealmResults

class RecognitionDataRealmStorage(realm: Realm) :
    BaseRealmStorage<RecognitionData>(realm) {
    /**
     * A null item yields -1 as its id.
     */
    override fun getId(item: RecognitionData?) = item?.pointStart ?: -1

    override fun getDefaultRealmResults(): RealmResults<RecognitionData> {
        return realm.where(RecognitionData::class.java).findAll()
    }

    override fun getDirtyItems(): List<RecognitionData> {
        return items
    }

    override fun getItemClass() = RecognitionData::class.java

    override fun setLocalId(item: RecognitionData?) {
        item?.let {
            it.pointStart = getNewLocalId()
        }
    }

    override fun getPrimaryKeyName(): String {
        return RecognitionData::pointStart.name
    }

    override fun getNewLocalId(): Long {
        return System.currentTimeMillis()
    }


}
