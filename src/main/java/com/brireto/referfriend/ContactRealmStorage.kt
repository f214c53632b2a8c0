/*
 * Stores Contact objects in Realm through BaseRealmStorage, listing them by name in ascending
 * order.
 */
package com.brireto.referfriend

import com.brireto.dataproviders.localstorage.BaseRealmStorage
import com.brireto.realm.Contact
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

class ContactRealmStorage(realm: Realm) : BaseRealmStorage<Contact>(realm) {
  override fun getDefaultRealmResults(): RealmResults<Contact>
      = realm.where(Contact::class.java).findAll().sort("name", Sort.ASCENDING)

  /**
   * A null item maps to id 0.
   */
  override fun getId(item: Contact?): Long = item?.id ?: 0

  override fun getItemClass(): Class<Contact> = Contact::class.java

  override fun setLocalId(item: Contact?) {
    item?.let { it.id = getNewLocalId() }
  }
  
  /**
   * Each incoming contact takes the invited flag of the stored contact with the same id. For
   * example, if stored id 5 is invited and incoming id 5 is not, it is saved as invited. Ids not
   * yet stored keep their own flag.
   */
  override fun addItems(items: MutableList<Contact>) {
    // Keep the invited flag of contacts that are already stored
    for (contact in items) {
      contact.isInvited = getItem(contact.id)?.isInvited ?: contact.isInvited
    }
    
    super.addItems(items)
  }
}
