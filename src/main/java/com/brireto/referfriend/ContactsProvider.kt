/*
 * Exposes contact lists as an RxJava Observable for consumers to read.
 */
package com.brireto.referfriend

import com.brireto.realm.Contact
import io.reactivex.Observable

interface ContactsProvider {
  val contactsObservable: Observable<List<Contact>>
}
