package com.brireto.referfriend

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import com.brireto.realm.Contact
import io.reactivex.Observable
import timber.log.Timber

class BriretoContactsProvider(private val contentResolver: ContentResolver) : ContactsProvider {
    private var contacts: List<Contact>? = null
    private val initialProjection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI)

    private val ID_INDEX = 0
    private val NAME_INDEX = 1
    private val EMAIL_INDEX = 2
    private val PHONE_INDEX = 3
    private val THUMBNAIL_INDEX = 4

    override fun getContactsObservable(): Observable<List<Contact>> {
        // The first subscription queries the content resolver and caches the list. Later
        // subscriptions reuse the cached list without querying again.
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
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, initialProjection, null, null, null)
            if (cursor != null) {

                val count = cursor.count
                if (count > 0) {

                    while (cursor.moveToNext()) {
                        val contact = Contact()
                        val contactID = cursor.getString(ID_INDEX)
                        val name = cursor.getString(NAME_INDEX)
                        val email = cursor.getString(EMAIL_INDEX)
                        val phone = cursor.getString(PHONE_INDEX)
                        val thumbnailURI = cursor.getString(THUMBNAIL_INDEX)

                        contact.id = contactID.toLong()
                        contact.name = name
                        contact.email = email
                        contact.phoneNumber = phone
                        contact.setThumbnailUri(thumbnailURI)

                        // Keeps only the first row seen for each contact id.
                        if (contacts.none { it.id == contact.id }) {
                            contacts.add(contact)
                        }
                    }
                }
            } else {
                // Caught below, so a null cursor results in an empty list.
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
