/*
 * Exercises receipts end to end under Robolectric. It covers picking and cropping a gallery image
 * for a new expense, uploading several receipts at once, and classifying bank transactions as
 * business or personal. It also covers saving a queued receipt with no transaction, and proposing
 * meetings from the server or from the phone's calendar. Screens the app asks to start are built
 * by hand from those intents, and returnResult hands each result back, innermost screen first.
 * Uploads run UnclassifiedReceiptUploader directly as a service, and results are checked on the
 * server through the app's API client with the current user's token.
 */
package com.brireto.expenses

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.CalendarContract
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.expense.ClassifyExpenseView
import com.brireto.expense.ExpenseFormVG
import com.brireto.expense.adapter.UnclassifiedExpenseAdapter
import com.brireto.expense.SmartMatchMeetingView
import com.brireto.expense.receipt.CropView
import com.brireto.expense.receipt.ReceiptActivity
import com.brireto.library.UnclassifiedReceiptUploader
import com.brireto.realm.Category
import com.brireto.realm.Expense
import com.brireto.realm.SmartMatch
import com.brireto.realm.User
import com.brireto.server.API
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReceiptsTest : ScreenTest() {

    private val realm get() = BriretoApplication.getRealm(Run.app)
    private val token get() = User.tokenString(User.getCurrent(realm))

    /** Hands the result of [from] to [to], which started it with [request]. */
    private fun returnResult(from: Activity, to: Activity, request: Intent) {
        // The result is read only after the screen has finished, since it sets its result before
        // finishing. The last idle lets the receiving screen act on it.
        Run.until { from.isFinishing }
        shadowOf(to).receiveResult(request, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        Run.idle()
    }

    /** Starts the uploader as the capture screen does, with these pictures and their recognised text. */
    private fun upload(vararg pictures: File, text: Array<String>? = null) {
        // Each picture file becomes a file URI. The text array may be null and is put into the
        // intent as given.
        val intent = Intent(Run.app, UnclassifiedReceiptUploader::class.java)
                .putExtra(UnclassifiedReceiptUploader.EXTRA_RECEIPT_URIS, pictures.map { Uri.fromFile(it) as Parcelable }.toTypedArray())
                .putExtra(UnclassifiedReceiptUploader.EXTRA_RECEIPT_TEXT, text)
        // One start command, id 1, runs the upload once.
        Robolectric.buildService(UnclassifiedReceiptUploader::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Keeps only Realm expenses whose id is above zero.
     */
    private fun expenses(): List<Expense> = realm.where(Expense::class.java).findAll().filter { it.id > 0 }

    @Test
    fun aReceiptFromTheGalleryIsCroppedAndUploadedWithTheExpense() {
        syncedUser()
        shadowOf(Run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // A phone with a gallery app that offers to pick an image.
        val gallery = ComponentName("com.example.gallery", "com.example.gallery.Pick")
        // Adds an activity whose filter accepts ACTION_CHOOSER in the default category, so the
        // gallery button finds a handler to start.
        shadowOf(Run.app.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(Run.app.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val photo = Uri.parse("content://media/external/images/media/7")
        val file = picture()
        // Each read of the content URI opens a new stream on the test picture.
        shadowOf(Run.app.contentResolver).registerInputStreamSupplier(photo) { file.inputStream() }

        val form = open(BriretoVGActivity::class.java, BriretoVGActivity.createIntent(Run.app, ExpenseFormVG(-100, token), null))
        click(form, R.id.receipt)
        val capture = shadowOf(form).nextStartedActivityForResult
        val receipt = open(ReceiptActivity::class.java, capture.intent)
        click(receipt, R.id.gallery_button)
        // The camera permission is asked for first; the gallery pick is request 131.
        val pick = generateSequence { shadowOf(receipt).nextStartedActivityForResult }.first { it.requestCode == 131 }
        shadowOf(receipt).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        Run.idle()

        val crop = receipt.findViewById<CropView>(R.id.crop_view)
        // Cropping is pressed only once the crop view shows a bitmap.
        Run.until { crop.imageView.drawable is BitmapDrawable }
        click(receipt, R.id.button_crop)
        returnResult(receipt, form, capture.intent)
        // The form keeps the cropped file's URI as the receipt view's tag. The path also serves as
        // the assertion's message.
        val path = form.findViewById<View>(R.id.receipt).tag as String
        assertTrue(path, path.startsWith("file:") && path.contains("RECEIPT_"))
        form.findViewById<EditText>(R.id.expenseValue).setText("8.00")
        form.findViewById<EditText>(R.id.purpose).setText("Stamps")
        click(form, R.id.saveButton)
        // The form closes once the app has the upload's answer: the phone's receipt is then the server's.
        Run.until { form.isFinishing }
        // single() requires exactly one expense on the server, with exactly one receipt.
        val uploaded = API.getInstance().apiService.getExpenses(token, 1).execute().body()!!.results.single().receipt_objs.single()
        // The local expense's only receipt must carry the same id as the server's.
        assertEquals(uploaded.id, expenses().single().receipt_objs.single().id)
    }

    @Test
    fun twoUploadedReceiptsShowOneSuccessMessage() {
        syncedUser()
        val tabs = expensesTab(classified = true)
        upload(picture(), picture())
        Run.until { snackbarText(tabs) != null }
        // Two pictures in one upload give one snackbar, using the plural string formatted with 2.
        assertEquals(Run.app.getString(R.string.smart_receipt_uploaded_plural, 2), snackbarText(tabs))
    }

    @Test
    fun bankTransactionsAreClassifiedAsBusinessAndAsPersonal() {
        val email = syncedUser()
        // The first local category is used as the business transaction's category.
        val office = realm.where(Category::class.java).findFirst()!!.id
        // The first transaction is dated one day (86400000 ms) earlier. The second is dated today
        // and passed category 0.
        server("addTransaction", email, -42.0, "Paper Co", Date(System.currentTimeMillis() - 86400000), office)
        server("addTransaction", email, -15.0, "Bookshop", Date(), 0L)
        // The receipt of the first, whose total is read from its text: that match is complete.
        upload(picture(), text = arrayOf("PAPER CO\nTOTAL 42.00"))
        // A queue count of 1 shows that the upload reached the server before the list is opened.
        Run.until { API.getInstance().apiService.getSmartMatchQueue(token, 1).execute().body()!!.count == 1L }
        val tabs = expensesTab(classified = false)
        val list = tabs.findViewById<RecyclerView>(R.id.unclassified_expense_list)
        // Waits until the adapter holds a row for the vendor, then returns that row's classify
        // view at its current position.
        fun card(vendor: String): ClassifyExpenseView {
            Run.until { (list.adapter as UnclassifiedExpenseAdapter).expenses.any { it.vendor == vendor } }
            val position = (list.adapter as UnclassifiedExpenseAdapter).expenses.indexOfFirst { it.vendor == vendor }
            return row(list, position).findViewById(R.id.classify_expense_view)
        }
        // The receipt on its own, with no transaction yet.
        assertEquals("Receipt without a transaction", card("").findViewById<TextView>(R.id.classify_expense_match_info).text.toString())
        // The bank transaction on its own, with no receipt.
        assertEquals("Transaction without a receipt", card("Bookshop").findViewById<TextView>(R.id.classify_expense_match_info).text.toString())

        click(card("Paper Co").businessButton)
        // Marking the receipt-backed transaction as business saves one expense carrying that
        // receipt.
        Run.until { expenses().size == 1 }
        assertEquals(1, expenses()[0].receipt_objs.size)
        click(card("Bookshop").personalButton)
        Run.until { expenses().size == 2 }
        // Totals are positive on the saved expenses: 42.0 saved as business, 15.0 as personal.
        assertEquals(mapOf(42.0 to false, 15.0 to true), expenses().associate { it.total to it.isPersonal })
    }

    @Test
    fun aQueuedReceiptIsMatchedWithoutATransactionAndSavedOnce() {
        syncedUser()
        val tabs = expensesTab(classified = false)
        upload(picture())
        Run.until { snackbarText(tabs) != null }
        // Waiting for the upload snackbar first means the queue has the receipt when it opens.
        click(tabs, R.id.receipt_queue)
        val queue = next<ViewContainerActivity>(tabs)
        // Tapping the receipt info opens a dialog, and its item 0 starts the transaction selection
        // screen.
        click(row(queue.findViewById(R.id.recycler_view), 0).findViewById(R.id.classify_expense_receipt_info))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val selecting = shadowOf(queue).nextStartedActivityForResult
        val select = open(ViewContainerActivity::class.java, selecting.intent)
        // The typed total 9.99 becomes the saved expense's total.
        select.findViewById<EditText>(R.id.select_transaction_total_input).setText("9.99")
        click(select, R.id.select_transaction_search_button)
        val searching = shadowOf(select).nextStartedActivityForResult
        val search = open(ViewContainerActivity::class.java, searching.intent)
        // Choosing no transaction starts the expense form for the receipt alone.
        click(search, R.id.create_no_transaction)
        val filling = shadowOf(search).nextStartedActivityForResult
        val form = open(BriretoVGActivity::class.java, filling.intent)

        form.findViewById<EditText>(R.id.purpose).setText("Printer ink")
        click(form, R.id.categorySelector)
        // Picks the first category in the selector sheet's list.
        click(row(form.findViewById<View>(R.id.selectorSheetContent).let { findList(it) }, 0))
        click(form, R.id.saveButton)
        // Results go back innermost first: form to search, search to select, select to queue.
        returnResult(form, search, filling.intent)
        returnResult(search, select, searching.intent)
        returnResult(select, queue, selecting.intent)

        // The queue is empty once the receipt is saved.
        assertEquals(0, queue.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        val onServer = API.getInstance().apiService.getExpenses(token, 1).execute().body()!!
        // The server holds exactly one expense, so the receipt was saved once.
        assertEquals(1L, onServer.count)
        assertEquals(9.99 to "Printer ink", onServer.results[0].total to onServer.results[0].description)
    }

    /**
     * Searches depth-first for the first RecyclerView. A leaf that is not a ViewGroup fails the
     * cast, and runCatching skips that branch. If no list is found anywhere, first() throws.
     */
    private fun findList(view: View): RecyclerView =
            view as? RecyclerView ?: (0 until (view as android.view.ViewGroup).childCount).asSequence()
                    .mapNotNull { runCatching { findList(view.getChildAt(it)) }.getOrNull() }.first()

    /** The meetings screen for the smart match of a bank transaction. */
    private fun meetingsOf(transaction: Long): ViewContainerActivity {
        val match = API.getInstance().apiService.getSmartMatches(token, 1).execute().body()!!.results.first { it.transaction?.id == transaction }
        // As the unclassified list hands it on: with the default business.
        match.business = realm.copyFromRealm(User.getCurrent(realm).variables.default_business)
        return open(ViewContainerActivity::class.java, Intent(Run.app, ViewContainerActivity::class.java).putExtras(Bundle().apply {
            putString(ViewContainerActivity.KEY_VIEW_NAME, SmartMatchMeetingView::class.java.name)
            // The meeting view reads the match as JSON, serialized with the app's own Gson, under
            // this key.
            putString("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON", API.getInstance().gson.toJson(match))
        }))
    }

    @Test
    fun choosingAProposedMeetingPostsFeedbackAndFillsTheMatch() {
        val email = syncedUser()
        val transaction = server("addTransaction", email, -60.0, "Bistro", Date(), 0L)
        // The server gets one meeting tied to that transaction.
        server("addMeeting", email, transaction, "Budget review", "Ann, Bob", Date())
        val meetings = meetingsOf(transaction)
        val options = meetings.findViewById<LinearLayout>(R.id.meeting_options)
        // Options load asynchronously, and the test expects exactly one.
        Run.until { options.childCount == 1 }
        click(options.getChildAt(0))
        Run.until { meetings.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(meetings).resultCode)
        // The chosen match comes back as JSON under the same key, parsed with the app's Gson.
        val chosen = API.getInstance().gson.fromJson(shadowOf(meetings).resultIntent.getStringExtra(
                "com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON"), SmartMatch::class.java)
        // The meeting's attendees become the match's who, and its title becomes the description.
        assertEquals("Ann, Bob" to "Budget review", chosen.who to chosen.description)
    }

    @Test
    fun aMeetingInThePhonesCalendarIsProposedForThatDaysTransaction() {
        // The phone's calendar, read by the sync, holds a meeting today.
        shadowOf(Run.app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The calendar provider answers every query with one row of four values, laid out by the
        // query's projection. The event starts now and ends 3600000 ms, one hour, later.
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
                    MatrixCursor(projection).apply { addRow(arrayOf("Client lunch", System.currentTimeMillis(), System.currentTimeMillis() + 3600000, 0)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        val email = syncedUser()
        // The transaction is dated today, the same day as the calendar event.
        val options = meetingsOf(server("addTransaction", email, -60.0, "Bistro", Date(), 0L)).findViewById<LinearLayout>(R.id.meeting_options)
        Run.until { options.childCount == 1 }
        // The calendar event's title is shown as the proposed purpose.
        assertEquals("Client lunch", options.getChildAt(0).findViewById<TextView>(R.id.purpose).text.toString())
    }
}
