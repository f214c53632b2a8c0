/*
 * Reads phone and email entries from the device contacts data table and merges them into one
 * Contact per contact id. contactsObservable runs the query on the first subscription and stores
 * the result in contacts. Later subscribers get that same list. Every subscriber gets one onNext
 * followed by onComplete.
 */
package com.brireto.referfriend

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import com.brireto.realm.Contact
import io.reactivex.Observable
import timber.log.Timber

class BriretoContactsProvider(private val contentResolver: ContentResolver) : ContactsProvider {
    /**
     * Null until the first subscription. Once set, it is never reloaded, so this instance does not
     * see later changes to the device contacts.
     */
    private var contacts: List<Contact>? = null
    private val initialProjection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI)

    /**
     * Each index is the position of its column in initialProjection, so reordering that array
     * means changing these.
     */
    private val ID_INDEX = 0
    private val NAME_INDEX = 1
    private val MIMETYPE_INDEX = 2
    private val DATA_INDEX = 3
    private val THUMBNAIL_INDEX = 4

    override val contactsObservable: Observable<List<Contact>>
        get() {
        // Observable.create runs this block on the subscribing thread, so the content resolver
        // query runs there too.
        return Observable.create { contactsEmitter ->
            if (contacts == null) {
                contacts = getContactsList()
                contactsEmitter.onNext(contacts!!)
                contactsEmitter.onComplete()
            } else {
                contactsEmitter.onNext(contacts!!)
                contactsEmitter.onComplete()
            }
        }
    }

    private fun getContactsList(): List<Contact> {
        val contacts = mutableListOf<Contact>()

        var cursor: Cursor? = null

        try {
            // Data rows hold one entry per data item, so one contact can span several rows.
            // Only phone and email rows; each row's MIMETYPE tells which one DATA1 holds.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, initialProjection, ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                    arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE), null)
            if (cursor != null) {

                val count = cursor.count
                if (count > 0) {

                    while (cursor.moveToNext()) {
                        val contactID = cursor.getString(ID_INDEX).toLong()
                        // Rows of one contact id merge into one Contact.
                        val contact = contacts.find { it.id == contactID } ?: Contact().also {
                            it.id = contactID
                            it.name = cursor.getString(NAME_INDEX)
                            it.setThumbnailUri(cursor.getString(THUMBNAIL_INDEX))
                            contacts.add(it)
                        }
                        val data = cursor.getString(DATA_INDEX)
                        // Only the first non-empty email and the first non-empty phone are kept.
                        // For example, phone rows A then B leave phoneNumber as A. A row that is
                        // not an email is treated as a phone, which matches the two-type selection
                        // above.
                        if (cursor.getString(MIMETYPE_INDEX) == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
                            if (contact.email.isNullOrEmpty()) contact.email = data
                        } else if (contact.phoneNumber.isNullOrEmpty()) {
                            contact.phoneNumber = data
                        }
                    }
                }
            } else {
                // A null cursor becomes an exception, so the catch logs it and an empty list is
                // returned.
                throw NullPointerException()
            }
        } catch (exception: Exception) {
            Timber.d(exception)
            exception.printStackTrace()
        } finally {
            cursor?.close()
        }

        return contacts
    }
}
