/*
 * Shows one smart match, read from JSON in the arguments, as an editable expense inside a
 * scrolling ClassifyExpenseView, and hands the edited match back to its caller. Construction
 * builds the expense and fills in the default business when the match has none. It then wires a
 * listener whose callbacks open the contact picker or the category, business and calendar-event
 * modals. Each of those answers comes back through onResult, which routes by request code to a
 * handler that writes into mExpenseView. A meals or entertainment match that lacks who or
 * description immediately pushes SmartMatchMeetingView. save refuses to finish while such a match
 * has no contact; otherwise it returns the index and match JSON with RESULT_OK, while back press
 * returns RESULT_CANCELED with the index alone.
 */
package com.brireto.expense

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.ScrollView
import android.widget.Toast
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.library.CalendarEvent
import com.brireto.misc.CalendarEventSelectView
import com.brireto.misc.Request
import com.brireto.model.ClassifiableExpense
import com.brireto.realm.Business
import com.brireto.realm.Category
import com.brireto.realm.SmartMatch
import com.brireto.realm.Variables
import com.brireto.server.API
import com.brireto.settings.BusinessesView

class ReviewClassifiableExpense @SuppressLint("RestrictedApi") constructor(context: Context, container: ViewContainer, arguments: Bundle)
    : BaseContainedView(context, container, arguments) {
    /**
     * True only when the current Variables cash_unit is exactly "USD" (so "CAD" gives false);
     * passed to both ClassifiableExpense and updateView.
     */
    private var isUSA = true
    /**
     * Read from EXTRA_SHOW_RECEIPT, defaulting to true when the extra is absent; it chooses
     * between showing the receipt and hiding both the receipt and its info button.
     */
    private var showReceipt = true
    /**
     * Nullable so onDestroy can drop the listener reference.
     */
    private var mListener: ClassifyExpenseView.ClassifyExpenseViewListener? = null
    private lateinit var mSmartMatch: SmartMatch
    /**
     * Stays -1 when the "index" argument is missing; it is echoed back in both the RESULT_OK and
     * the RESULT_CANCELED intents so the caller can match the answer to its item.
     */
    private var mSmartIndex = 0
    private lateinit var mExpenseView: ClassifyExpenseView

    init {
        mListener = object : ClassifyExpenseView.ClassifyExpenseViewListener {
            override fun onSaveClicked(expense: ClassifiableExpense) {
                save()
            }

            override fun onCancelClicked() {
                onBackPressed()
            }

            override fun onContactsClicked(expense: ClassifiableExpense) {
                val pickContact = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                // The resolveActivity check avoids starting an intent no app can handle, which
                // would throw ActivityNotFoundException; a toast is shown instead.
                if (pickContact.resolveActivity(mContext.packageManager) != null) {
                    // The picked contact arrives in onResult under REQUEST_CONTACT_SELECT and is
                    // read by handleContactResult.
                    this@ReviewClassifiableExpense.container.startActivityForResult(pickContact, Request.REQUEST_CONTACT_SELECT)
                } else {
                    Toast.makeText(mContext, R.string.no_contacts_activity, Toast.LENGTH_LONG).show()
                }
            }

            override fun onDeleteClicked(expense: ClassifiableExpense) {
            }

            override fun onCategoryClicked(expense: ClassifiableExpense) {
                val args = Bundle()
                args.putInt("mode", 1)
                // The chosen category returns under CATEGORY_REQUEST as a long "id" extra, which
                // handleCategoryResult looks up in Realm.
                this@ReviewClassifiableExpense.container.goToModal(CategoriesView::class.java, Request.CATEGORY_REQUEST, args)
            }

            override fun onBusinessClicked(expense: ClassifiableExpense) {
                val args = Bundle()
                args.putInt("mode", 1)
                // The chosen business returns under BUSINESS_REQUEST as a long "id" extra, which
                // handleBusinessResult looks up in Realm.
                this@ReviewClassifiableExpense.container.goToModal(BusinessesView::class.java, Request.BUSINESS_REQUEST, args)
            }

            override fun onReceiptClicked(expense: ClassifiableExpense) {

            }

            override fun onReceiptInfoClicked(expense: ClassifiableExpense) {

            }

            override fun onEventsClicked(expense: ClassifiableExpense) {
                val args = Bundle()
                // The event picker opens only when the match has a date, which is passed as epoch
                // milliseconds; with no date the click does nothing.
                if (expense.smartMatch.date != null) {
                    val startDate = expense.smartMatch.date
                    args.putLong("com.brireto.DATE_IN_MILLISECONDS", startDate!!.time)
                    this@ReviewClassifiableExpense.container.goToModal(CalendarEventSelectView::class.java, Request.CALENDAR_EVENT_REQUEST, args)
                }
            }
        }
        isUSA = Variables.getCurrent(context).cash_unit == "USD"
        showReceipt = arguments.getBoolean(EXTRA_SHOW_RECEIPT, true)
        val matchJson = arguments.getString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON")
        // mSmartMatch is lateinit, so it must be assigned here before any later method reads it.
        mSmartMatch = API.getInstance().gson.fromJson(matchJson, SmartMatch::class.java)
        mSmartIndex = arguments.getInt("index", -1)
        val expense = ClassifiableExpense(mSmartMatch, isUSA, false, null)

        // The default business is applied only when the match carries none, so an existing
        // business is never overwritten.
        if (mSmartMatch.business == null) {
            val variables: Variables = Variables.getLive(container.realm)
            val business = variables.default_business
            expense.setBusiness(business)
        }
        mExpenseView = ClassifyExpenseView(context)
        // From here on the view's expense holds the edits; later reads go through
        // mExpenseView.expense rather than mSmartMatch.
        mExpenseView.updateView(expense, isUSA, true, showReceipt)
        // The contact field is made visible only when the transaction's category type equals
        // Category.TYPES[0]; otherwise its visibility is left as updateView set it.
        if (mSmartMatch.transaction != null && mSmartMatch.transaction!!.categoryObj != null) {
            if (mSmartMatch.transaction!!.categoryObj!!.type == Category.TYPES[0]) {
                mExpenseView.setContactVisibility(true)
            }
        }
        mExpenseView.setClassifyExpenseListener(mListener)
        if (showReceipt) {
            mExpenseView.showReceipt()
        } else {
            mExpenseView.hideReceipt()
            mExpenseView.hideReceiptInfoButton()
        }
        val scrollView = ScrollView(context)
        scrollView.addView(mExpenseView)
        addView(scrollView)
        // The check reads the category of mSmartMatch as parsed at construction, not any category
        // chosen later in the view.
        if (smartMatchIsMealsOrEntertainment()) {
            val expense = mExpenseView.expense
            val smartMatch = expense.smartMatch
            // Meals/entertainment need both attendee and purpose; ask for them if either is missing
            val launchMeeting = smartMatch.who.isNullOrEmpty() || smartMatch.description.isNullOrEmpty()
            if (launchMeeting) {
                val args = Bundle()
                // The match is serialized again and sent on; the meeting view's answer returns
                // under MATCH_MEETING_REQUEST.
                val astring = API.getInstance().gson.toJson(mSmartMatch)
                args.putString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", astring)
                container.goTo(SmartMatchMeetingView::class.java, Request.MATCH_MEETING_REQUEST, args, BaseViewContainerActivity.pushPop)
            }
        }
    }


    /**
     * Only RESULT_OK answers are handled; each branch assumes the returning screen supplied a
     * non-null Intent.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Request.REQUEST_CONTACT_SELECT -> handleContactResult(data!!)
                Request.CATEGORY_REQUEST -> handleCategoryResult(data!!)
                Request.CALENDAR_EVENT_REQUEST -> handleCalendarEventRequest(data!!)
                Request.MATCH_MEETING_REQUEST -> handleMatchMeetingRequest(data!!)
                Request.BUSINESS_REQUEST -> handleBusinessResult(data!!)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun handleMatchMeetingRequest(data: Intent) {
        // Only who and description are copied from the returned match, and a null who becomes an
        // empty string; all its other fields are discarded.
        if (data.hasExtra("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON")) {
            val json = data.getStringExtra("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON")
            val smartMatch: SmartMatch = API.getInstance().gson.fromJson(json, SmartMatch::class.java)
            mExpenseView.whoInput.setText(smartMatch.who.orEmpty())
            mExpenseView.setDescription(smartMatch.descriptionString())
        }
    }

    @SuppressLint("RestrictedApi")
    private fun handleCalendarEventRequest(data: Intent) {
        if (data.hasExtra("com.brireto.CALENDAR_EVENT")) {
            val json = data.getStringExtra("com.brireto.CALENDAR_EVENT")
            // Gson returns null for null or empty JSON input, so the description is changed only
            // when an event was actually parsed.
            val event: CalendarEvent? = API.getInstance().gson.fromJson(json, CalendarEvent::class.java)
            if (event != null) mExpenseView.setDescription(event.title)
        }
    }

    @SuppressLint("RestrictedApi")
    private fun handleContactResult(data: Intent) {
        val contentResolver: ContentResolver = mContext.contentResolver
        val contactData: Uri? = data.data
        // A null projection fetches all columns; use closes the cursor, and only the first row's
        // display name is read.
        val cursor: Cursor? = contentResolver.query(contactData!!, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val contactName: String? = it.getString(it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                mExpenseView.setContact(contactName)
            }
        }
    }

    override fun onDestroy() {
        mListener = null
    }

    @SuppressLint("RestrictedApi")
    private fun handleCategoryResult(data: Intent) {
        // The sentinel -1 stands for a missing "id" extra, in which case the category stays
        // unchanged; findFirst yields null when no row has that id.
        val categoryId = data.getLongExtra("id", -1L)
        if (categoryId != -1L) {
            val category = container.realm.where(Category::class.java)
                    .equalTo("id", categoryId)
                    .findFirst()
            mExpenseView.setCategory(category)
        }
    }

    @SuppressLint("RestrictedApi")
    private fun handleBusinessResult(data: Intent) {
        // Same -1 sentinel as for categories; findFirst yields null when no business has that id.
        val businessId = data.getLongExtra("id", -1L)
        if (businessId != -1L) {
            val business = container.realm.where(Business::class.java)
                    .equalTo("id", businessId)
                    .findFirst()
            mExpenseView.setBusiness(business)
        }
    }

    @SuppressLint("RestrictedApi")
    private fun setReturnResult() {
        val result = Intent()
        result.putExtra("index", mSmartIndex)
        val hmap: HashMap<*, *> = SmartMatch.createHashMap(mExpenseView.expense.smartMatch)
        val hmapJson = API.getInstance().gson.toJson(hmap)
        result.putExtra("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", hmapJson)
        setResult(Activity.RESULT_OK, result)
    }

    /**
     * Returns true, after showing a toast, only for a meals or entertainment match whose who is
     * null or empty; save uses that result to stay on screen.
     */
    private fun contactRequiredAndContactEmpty() : Boolean{
        if (smartMatchIsMealsOrEntertainment()) {
            val expense = mExpenseView.expense
            val smartMatch = expense.smartMatch
            if (smartMatch.who.isNullOrEmpty()) {
                Toast.makeText(context, R.string.prompt_enter_contact, Toast.LENGTH_LONG).show()
                return true
            }
        }
        return false
    }

    /**
     * Based on the category captured in mSmartMatch at construction.
     */
    private fun smartMatchIsMealsOrEntertainment():Boolean{
        return mSmartMatch.category != null
                && Category.isMealsOrEntertainment(mSmartMatch.category)
    }

    /**
     * The order matters: validation first, then the result is set, and finish comes last so the
     * caller receives RESULT_OK with the data.
     */
    fun save() {
        if(contactRequiredAndContactEmpty())
            return
        setReturnResult()
        finish()
    }

    fun cancel() {
        onBackPressed()
    }

    /**
     * The result is set before super.onBackPressed so the caller still receives the index with
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        val result = Intent()
        result.putExtra("index", mSmartIndex)
        setResult(Activity.RESULT_CANCELED, result)
        super.onBackPressed()
    }

    companion object {
        /**
         * Argument key read into showReceipt.
         */
        const val EXTRA_SHOW_RECEIPT = "com.brireto.EXTRA_SHOW_RECEIPT"
    }
}
