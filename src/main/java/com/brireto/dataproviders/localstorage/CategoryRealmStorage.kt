/*
 * Realm storage for Category that hands BaseRealmStorage its id accessor, item class and default
 * query; the default results leave out every row whose flags equal Constants.FLAG_DELETED, and new
 * local items get their id from getNewLocalId.
 */
package com.brireto.dataproviders.localstorage

import com.brireto.realm.Category
import com.brireto.realm.Constants

import io.realm.Realm
import io.realm.RealmResults

class CategoryRealmStorage(realm: Realm) : BaseRealmStorage<Category>(realm) {

    override fun getId(item: Category) = item.id

    override fun getDefaultRealmResults(): RealmResults<Category> =
        realm.where(Category::class.java)
            .notEqualTo("flags", Constants.FLAG_DELETED)
            .findAll()

    override fun getItemClass() = Category::class.java

    override fun setLocalId(item: Category) {
        item.id = getNewLocalId()
    }
}
