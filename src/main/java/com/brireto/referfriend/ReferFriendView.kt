/*
 * Shows a referral screen that lists the user's contacts, displays a referral link and sends
 * invitations by share sheet, SMS or email. The secondary constructor inflates the layout, binds
 * the widgets and builds a ReferFriendPresenter. The presenter reports back through the private
 * listener object to refresh the list, show the link or report errors. Search text flows from the
 * SearchView into the presenter, and results come back through displayList into the
 * ContactAdapter. The READ_CONTACTS permission decides whether the search widgets or the
 * allow-contacts prompt are visible; it is checked on each resume and after each permission
 * result.
 */
package com.brireto.referfriend

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.library.Utils
import com.brireto.misc.Request
import com.brireto.realm.Contact
import com.brireto.realm.User
import com.brireto.server.API

import retrofit2.Response

/**
 * Only the constructor taking a ViewContainer binds the lateinit widgets and builds the presenter,
 * so the lifecycle callbacks below rely on that constructor having run.
 */
class ReferFriendView : BaseContainedView {

    /**
     * Held as a field so onDestroy can drop the reference after a choice dialog has been shown.
     */
    var dialogClickListener: DialogInterface.OnClickListener? = null

    /**
     * Starts null and is assigned once in initPresenter, so every caller goes through a safe call.
     */
    var presenter: ReferFriendPresenter? = null

    lateinit var recyclerView: RecyclerView
    lateinit var searchView: SearchView
    lateinit var searchLabel: View
    lateinit var listBorder: View
    lateinit var allowContacts: View
    lateinit var allowContactsPrompt: View

    lateinit var referText: TextView

    var queryListener: SearchView.OnQueryTextListener? = object : SearchView.OnQueryTextListener {
        // Returning true consumes the submit, so the SearchView takes no default action on enter.
        override fun onQueryTextSubmit(query: String?): Boolean {
            return true
        }

        // Every change, including clearing the box to an empty string, reruns the search; false
        // leaves the default handling to the widget.
        override fun onQueryTextChange(newText: String?): Boolean {
            presenter?.searchContacts(newText)
            return false
        }
    }

    /**
     * Every callback here touches the widgets, so it relies on the constructor having bound them
     * before the presenter reports anything.
     */
    private var presenterListener: ReferFriendPresenter.ReferFriendListener? = object : ReferFriendPresenter.ReferFriendListener {
        override fun displayList(contactList: List<Contact>?) {
            // A null list becomes an empty one and clears the shown contacts; if the adapter is
            // not a ContactAdapter, nothing is updated.
            getListAdapter()?.updateList(contactList.orEmpty())
        }

        override fun displayReferralLink(link: String?) {
            referText.text = link
        }

        override fun onShareLink(link: String?) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                // The link is the format argument of the localized message, so the shared text is
                // that message with the link filled in.
                val stringToSend = resources.getString(R.string.join_me_on_brireto, link)
                putExtra(Intent.EXTRA_TEXT, stringToSend)
                type = "text/plain"
            }

            // Verify that the intent will resolve to an activity
            if (sendIntent.resolveActivity(context.packageManager) != null) {
                (context as Activity).startActivity(sendIntent)
            }
        }

        override fun invalidLink() {
            Toast.makeText(context, R.string.invalid_referral_link, Toast.LENGTH_LONG).show()
        }

        // Chooses the channel from the RequestType: EMAIL goes straight to sendEmail, PHONE_NUMBER
        // to sendSms, PHONE_EMAIL lets the user pick, and INVALID shows a toast.
        override fun requestContactInvite(contact: Contact, type: ReferFriendPresenter.RequestType) {
            when (type) {
                ReferFriendPresenter.RequestType.EMAIL -> sendEmail(contact)
                ReferFriendPresenter.RequestType.PHONE_NUMBER -> sendSms(contact)
                ReferFriendPresenter.RequestType.PHONE_EMAIL -> {
                    // which is the tapped item's index in the array built below: 0 is the email
                    // label, so it sends an email; 1, the phone label, sends an SMS.
                    dialogClickListener =
                            DialogInterface.OnClickListener { _, which ->
                                if (which == 0) {
                                    sendEmail(contact)
                                } else {
                                    sendSms(contact)
                                }
                            }
                    val builder = AlertDialog.Builder(context, R.style.BriretoAlertDialog)
                    builder.setTitle(R.string.title_refer_friend)
                            .setItems(arrayOf(
                                    resources.getString(R.string.label_email),
                                    resources.getString(R.string.label_phone)),
                                    dialogClickListener)
                            .create().show()
                }
                ReferFriendPresenter.RequestType.INVALID -> {
                    contactRequestInvalid()
                }
            }
        }

        private fun getListAdapter(): ContactAdapter? {
            return recyclerView.adapter as? ContactAdapter
        }

        // With a response, the message comes from Utils with a fixed English fallback; with null,
        // the network-required string is shown instead.
        override fun requestError(response: Response<*>?) {
            val errorString = if (response != null) {
                Utils.getErrorMessageFromResponse(response, resources, "Error requesting referral link")
            } else {
                resources.getString(R.string.network_required_for_referral)
            }
            Toast.makeText(context, errorString, Toast.LENGTH_LONG).show()
        }

    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    /**
     * Widgets must be bound before initPresenter runs, because it sets the adapter on recyclerView
     * and the click listener on referText.
     */
    constructor(context: Context, container: ViewContainer, arguments: Bundle?) : super(context, container, arguments) {
        inflate(context, R.layout.view_refer_friend, this)

        searchView = findViewById(R.id.refer_friend_search)
        searchLabel = findViewById(R.id.searchLabel)
        listBorder = findViewById(R.id.listBorder)
        allowContacts = findViewById(R.id.allowContacts)
        allowContactsPrompt = findViewById(R.id.allowContactsPrompt)

        searchView.setOnQueryTextListener(queryListener)
        referText = findViewById<TextView>(R.id.text_refer_link)

        recyclerView = findViewById<RecyclerView>(R.id.contacts_list)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Together with the root view requesting focus in initPresenter, this keeps the search box
        // from holding focus when the screen opens.
        searchView.clearFocus()

        initPresenter()

        // This is the same view as the allowContacts field; a click starts the permission flow in
        // allowContactsClicked.
        findViewById<View>(R.id.allowContacts).setOnClickListener { allowContactsClicked(it) }
    }

    private fun hideSearchViewItems(){
        searchView.visibility = View.GONE
        searchLabel.visibility = View.GONE
        listBorder.visibility = View.GONE
    }

    private fun showSearchViewItems(){
        searchView.visibility = View.VISIBLE
        searchLabel.visibility = View.VISIBLE
        listBorder.visibility = View.VISIBLE
    }

    private fun hideAllowContactsItems(){
        allowContactsPrompt.visibility = View.GONE
        allowContacts.visibility = View.GONE
    }

    private fun showAllowContactsItems(){
        allowContactsPrompt.visibility = View.VISIBLE
        allowContacts.visibility = View.VISIBLE
    }

    private fun initPresenter() {
        // The container must be non-null here. The current Realm user's token and a Realm-backed
        // contact store go to the presenter together with presenterListener.
        val token = User.tokenString(User.getCurrent(container!!.realm))
        presenter = ReferFriendPresenter(
                API.getInstance().apiService,
                token,
                ContactRealmStorage(container.realm),
                presenterListener)
        // The adapter starts with a mutable copy of the presenter's contacts; later searches
        // replace its contents through displayList rather than a new adapter.
        recyclerView.adapter = ContactAdapter(presenter!!.contacts.toMutableList(), presenter!!)

        findViewById<View>(R.id.button_info).setOnClickListener {
            val args = Bundle().apply {
                putBoolean("EXTRA_JUST_DISPLAY", true)
            }
            container.goTo(ReferTermsConditionsView::class.java, args, BaseViewContainerActivity.slideUpDown)
        }

        // A tap on the link text is only reported to the presenter; the share sheet opens when
        // onShareLink is called back.
        referText.setOnClickListener { _ -> presenter?.referralLinkClicked() }
        findViewById<View>(R.id.refer_friend_root).requestFocus()
    }

    /**
     * shouldShowRequestPermissionRationale is true after an earlier denial without "don't ask
     * again". It is false on a first request or after a permanent denial, and in those cases the
     * user goes to the settings screen instead of a system prompt.
     */
    private fun allowContactsClicked(view: View){
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                mContext as Activity,
                android.Manifest.permission.READ_CONTACTS)
        if(shouldShowRationale){
            container.requestPermission(Request.REQUEST_READ_CONTACTS, android.Manifest.permission.READ_CONTACTS)
        }else{
            // Otherwise send the user to the app's settings screen
            takeUserToPermissionsSettings()
        }
    }

    /**
     * The package URI opens this app's own details page in system settings. Any change made there
     * is picked up when the user comes back and onResume rechecks the permission.
     */
    private fun takeUserToPermissionsSettings(){
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", mContext.packageName, null)
        i.data = uri
        (mContext as Activity).startActivity(i)
    }

    /**
     * Contacts are loaded by the hosting activity only when it is a BaseViewContainerActivity; any
     * other host loads nothing here.
     */
    override fun onStart() {
        super.onStart()
        (mContext as? BaseViewContainerActivity)?.loadContacts()
    }

    /**
     * Runs on every return to the screen, including from the settings page, so both the list and
     * the visibility follow the current query and permission.
     */
    override fun onResume() {
        super.onResume()
        // The presenter built in the constructor is kept; the list is refreshed with the current
        // search.
        presenter?.searchContacts(searchView.query.toString())

        // Without READ_CONTACTS, the search widgets are hidden and the allow prompt is shown; with
        // it, the reverse.
        if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            hideSearchViewItems()
            showAllowContactsItems()
        } else {
            hideAllowContactsItems()
            showSearchViewItems()
        }
    }

    /**
     * The query listener and presenter are released before super.onDestroy, and the dialog
     * listener after it.
     */
    override fun onDestroy() {
        this.queryListener = null
        presenter?.let { it.dispose() }
        super.onDestroy()
        dialogClickListener = null
    }

    fun contactRequestInvalid() {
        Toast.makeText(context, R.string.contact_request_invalid, Toast.LENGTH_LONG).show()
    }

    /**
     * The sms: URI carries the recipient number and the "sms_body" extra carries the message. If
     * no app can handle the intent, nothing happens: the contact is not marked and the view stays
     * open.
     */
    fun sendSms(contact: Contact){
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SENDTO
            val stringToSend = resources.getString(R.string.join_me_on_brireto, presenter?.linkString)
            data = Uri.parse("sms:" + contact.phoneNumber)
            putExtra("sms_body", stringToSend)
        }

        // Verify that the intent will resolve to an activity
        if (sendIntent.resolveActivity(context.packageManager) != null) {
            // Marking happens before the messaging app launches, so the contact counts as invited
            // even if the user then cancels there.
            presenter?.contactInvited(contact.id)
            (context as Activity).startActivity(sendIntent)
            // After a successful hand-off, this view is closed, so the user returns from the
            // messaging app to the previous screen.
            finish()
        }
    }

    /**
     * The bare mailto: URI limits handlers to email apps, while EXTRA_EMAIL supplies the
     * recipient. As in sendSms, marking and finishing happen only when the intent resolves.
     */
    fun sendEmail(contact: Contact) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SENDTO
            val subject = resources.getString(R.string.referral_subject)
            val stringToSend = resources.getString(R.string.join_me_on_brireto, presenter?.linkString)
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, stringToSend)
        }

        // Verify that the intent will resolve to an activity
        if (sendIntent.resolveActivity(context.packageManager) != null) {
            presenter?.contactInvited(contact.id)
            (context as Activity).startActivity(sendIntent)
            finish()
        }
    }

    override fun onRequestPermissionsResult(code: Int, results: Map<String, Int>) {
        val contactPermission = results[android.Manifest.permission.READ_CONTACTS]
        // A missing READ_CONTACTS entry counts as denied: a result map holding only other
        // permissions leaves the allow prompt shown. The request code is not checked.
        val granted = contactPermission != null && contactPermission == PackageManager.PERMISSION_GRANTED
        if(!granted){
            showAllowContactsItems()
            hideSearchViewItems()
        } else {
            showSearchViewItems()
            hideAllowContactsItems()
        }
    }
}
