/*
 * Presents stored contacts and a referral link through a listener, and turns user actions into
 * listener calls. The init block subscribes to contactStorage updates and enqueues the link
 * request. Its callback fills linkString, and referralLinkClicked and contactSelected need that to
 * be non-blank. Invited state is written through contactStorage and read back by matching name
 * plus email or phone. dispose ends the subscription, cancels the request and detaches the
 * listener.
 */
package com.brireto.referfriend

import com.google.gson.JsonObject
import com.brireto.dataproviders.localstorage.LocalStorage
import com.brireto.library.BriretoCrashLogger
import com.brireto.realm.Contact
import com.brireto.server.BriretoApiService
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReferFriendPresenter(
    val api: BriretoApiService,
    val tokenString: String,
    private val contactStorage: LocalStorage<Contact>,
    listener: ReferFriendListener? = null
) : Disposable {

    /**
     * Set in onSubscribe. dispose and isDisposed act on this subscription to
     * contactStorage.itemsObservable.
     */
    var disposable: Disposable? = null

    /**
     * The setter pushes the stored items to a newly set non-null listener, so a view attached
     * after construction is filled at once. Setting null only detaches it.
     */
    var listener: ReferFriendListener? = null
        set(value) {
            field = value
            if (field != null) {
                field?.displayList(contactStorage.getItems())
            }
        }

    /**
     * On success, reads the body's link field into linkString. A non-success or null response
     * reaches the listener as requestError(response), and a transport failure reaches it as
     * requestError(null).
     */
    private var linkCallback: Callback<JsonObject>? = object : Callback<JsonObject> {
        override fun onResponse(
            call: Call<JsonObject>?,
            response: Response<JsonObject>?
        ) {
            if (response != null && response.isSuccessful) {
                val successResponse = response.body()!!
                linkString = successResponse.get("link").asString
                this@ReferFriendPresenter.listener?.displayReferralLink(linkString)
            } else {
                this@ReferFriendPresenter.listener?.requestError(response)
            }
        }

        override fun onFailure(call: Call<JsonObject>?, t: Throwable?) {
            this@ReferFriendPresenter.listener?.requestError(null)
        }
    }

    var contacts: List<Contact> = contactStorage.getItems()
    private var linkCall: Call<JsonObject>? = null
    /**
     * Stays empty until the link request succeeds. While blank, both link actions call invalidLink
     * instead.
     */
    var linkString: String = ""

    init {
        // Assigning through the property runs its setter, so the constructor's listener receives
        // the stored list here.
        this.listener = listener
        listener?.displayList(contactStorage.getItems())
        contactStorage.itemsObservable.observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : Observer<List<Contact>> {
            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(contacts: List<Contact>) {
                this@ReferFriendPresenter.listener?.displayList(contacts)
            }

            override fun onError(e: Throwable) {
                BriretoCrashLogger.logMessageToServerTracker("Error observing contacts, ReferFriendPresenter")
                BriretoCrashLogger.logException(e)
            }

            override fun onComplete() {
                // The subscription disposes itself once the storage stream completes.
                if (disposable != null && disposable?.isDisposed == false) {
                    disposable?.dispose()
                }
            }

        })
        // Property initializers run in declaration order before this point, so linkCallback is
        // already set and the request is enqueued.
        linkCall = api.getReferralLink(tokenString)

        if (linkCallback != null && linkCall != null) {
            linkCall?.enqueue(linkCallback!!)
        }
    }

    /**
     * True once the contacts subscription is disposed, or when there is none.
     */
    override fun isDisposed() = disposable?.isDisposed != false

    /**
     * Clearing listener means a late response or failure has no listener to call.
     */
    override fun dispose() {
        disposable?.dispose()
        linkCall?.cancel()
        linkCallback = null
        listener = null
    }

    fun searchContacts(searchQuery: String?) {
        // A null or blank query shows the full stored list in storage order. Otherwise, matches
        // are case-insensitive name substrings in the default locale, sorted by name. For example,
        // "an" keeps "Dana" and "ANNA" and drops unnamed contacts.
        if (searchQuery.isNullOrBlank()) {
            listener?.displayList(contactStorage.getItems())
        } else {
            val filteredList = contactStorage.getItems().filter { it.name?.lowercase(Locale.getDefault())?.contains(searchQuery.lowercase(Locale.getDefault())) == true }.sortedBy { it.name }
            listener?.displayList(filteredList)
        }
    }

    fun contactInvited(contactId: Long) {
        // Unknown ids are ignored. Otherwise the invited flag is saved back through
        // createOrUpdate.
        val contact = contactStorage.getItem(contactId) ?: return
        contact.setInvited(true)

        contactStorage.createOrUpdate(contact)
    }

    fun isContactInvited(contact: Contact): Boolean {
        // Matches by content rather than id, so a contact counts as invited when a stored one
        // passes isSameContact.
        val matchedContact = contactStorage.getItems().firstOrNull { isSameContact(contact, it) }

        return matchedContact?.isInvited ?: false
    }

    /**
     * Names must be non-null and equal after trimming, case included. If contact has an email,
     * only emails are compared. Otherwise phones are compared, so two same-named contacts with no
     * email and no phone (null == null) count as the same.
     */
    private fun isSameContact(contact: Contact, contactToCompare: Contact?): Boolean {
        contactToCompare ?: return false
        val contactNameTrimmed = contact.name?.trim() ?: return false
        val contactToCompareNameTrimmed = contactToCompare.name?.trim() ?: return false

        if (contactNameTrimmed != contactToCompareNameTrimmed) return false

        val email = contact.email?.trim()
        val emailToCompare = contactToCompare.email?.trim()
        val phoneNumber = contact.phoneNumber?.trim()
        val phoneNumberToCompare = contactToCompare.phoneNumber?.trim()

        return if (email != null) {
            email == emailToCompare
        } else {
            phoneNumber == phoneNumberToCompare
        }
    }

    fun referralLinkClicked() {
        if (linkString.isBlank()) {
            listener?.invalidLink()
        } else {
            listener?.onShareLink(linkString)
        }
    }

    fun contactSelected(contact: Contact) {
        if (linkString.isBlank()) {
            listener?.invalidLink()
        } else {
            val requestType = getRequestType(contact)

            listener?.requestContactInvite(contact, requestType)
        }
    }

    private fun getRequestType(contact: Contact): RequestType {
        // Branches are checked in order, so a contact for which hasEmailAndPhone holds gets
        // PHONE_EMAIL first. An empty email falls through to the phone check, and INVALID remains
        // when both are null or empty.
        return when {
            contact.hasEmailAndPhone() -> {
                RequestType.PHONE_EMAIL
            }
            contact.email?.isNotEmpty() == true -> {
                RequestType.EMAIL
            }
            contact.phoneNumber?.isNotEmpty() == true -> {
                RequestType.PHONE_NUMBER
            }
            else -> {
                RequestType.INVALID
            }
        }
    }

    enum class RequestType {
        PHONE_NUMBER,
        EMAIL,
        PHONE_EMAIL,
        INVALID
    }

    interface ReferFriendListener {
        fun onShareLink(link: String?)
        fun displayReferralLink(link: String?)
        fun displayList(contactList: List<Contact>?)
        fun requestContactInvite(contact: Contact, type: RequestType)
        fun requestError(response: Response<*>?)
        fun invalidLink()
    }
}
