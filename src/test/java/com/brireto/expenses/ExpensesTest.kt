/*
 * Drives the expense screens under Robolectric against the backend. It covers adding, refusing,
 * editing, deleting and reopening expenses, saving the description typed while reviewing an
 * unclassified match, showing Canadian charges by currency, deleting a saved receipt, and refusing
 * category changes while a sync runs. Screens the app starts are opened by hand from the intents
 * it asked for, and their results are handed back with receiveResult. Saves finish asynchronously,
 * so each test waits with Run.until. A record counts as saved once its id is above zero, and Realm
 * is queried by a description unique to each test.
 */
package com.brireto.expenses

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ModalViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.datamanagers.CategoryDataManager
import com.brireto.expense.CategoryFormView
import com.brireto.expense.ClassifyExpenseView
import com.brireto.expense.ExpenseFormVG
import com.brireto.expense.ExpenseListManager
import com.brireto.expense.adapter.UnclassifiedExpenseAdapter
import com.brireto.expense.receipt.ExpenseEditReceipt
import com.brireto.library.UnclassifiedReceiptUploader
import com.brireto.realm.Category
import com.brireto.realm.Expense
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.ui.EntryTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ExpensesTest : ScreenTest() {

    /**
     * A getter, so each use asks the application for its Realm.
     */
    private val realm get() = BriretoApplication.getRealm(Run.app)

    /**
     * Opens the expense form with the current user's token. Passing -100 gives an empty form for a
     * new expense, while a saved expense's id loads that expense, as the receipt-deletion test
     * relies on.
     */
    private fun form(expenseId: Long): BriretoVGActivity {
        val token = User.tokenString(User.getCurrent(realm))
        return open(BriretoVGActivity::class.java, BriretoVGActivity.createIntent(Run.app, ExpenseFormVG(expenseId, token), null))
    }

    /** Saves an expense through a new form; with [receipt], a picture returned by the capture screen. */
    private fun saveExpense(description: String, receipt: File? = null): Expense {
        val form = form(-100)
        // With a receipt, the receipt button must start the capture screen asking for a URI back.
        // The form is then handed the file's URI and byte length as that screen's OK result.
        if (receipt != null) {
            click(form, R.id.receipt)
            val capture = shadowOf(form).nextStartedActivityForResult
            assertTrue(capture.intent.getBooleanExtra("return_uri", false))
            shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK,
                    Intent().putExtra("image_uri", Uri.fromFile(receipt).toString()).putExtra("image_size", receipt.length().toInt()))
        }
        form.findViewById<EditText>(R.id.expenseValue).setText("20.00")
        form.findViewById<EditText>(R.id.purpose).setText(description)
        click(form, R.id.saveButton)
        // The wait ends only when the expense has a positive id and, with a receipt, its first
        // receipt does too. A missing receipt falls back to id 0 through the elvis, so the wait
        // goes on.
        Run.until { expense(description)?.takeIf { it.id > 0 && (receipt == null || it.receipt_objs.firstOrNull()?.id ?: 0 > 0) } != null }
        return expense(description)!!
    }

    /**
     * Presses OK on the latest dialog, then runs the looper once so the confirmed action starts.
     */
    private fun confirm() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
        Run.idle()
    }

    /**
     * Returns the first Realm expense whose description matches exactly, or null when there is
     * none.
     */
    private fun expense(description: String): Expense? =
            realm.where(Expense::class.java).equalTo("description", description).findFirst()

    @Test
    fun addAnExpenseFromTheListAndOneWithoutADescriptionIsRefused() {
        syncedUser()
        val tabs = expensesTab(classified = true)
        click(tabs, R.id.add)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the dialog item at position 1, which must start the form that next returns.
        dialog.listView.performItemClick(null, 1, 1)
        val form = next<BriretoVGActivity>(tabs)

        form.findViewById<EditText>(R.id.expenseValue).setText("12.50")
        click(form, R.id.saveButton)
        // One idle pass is enough for the refusal, since nothing goes to the server.
        Run.idle()
        // Without a description the save is refused, and the snackbar carries the
        // enter-description string.
        assertEquals(Run.app.getString(R.string.enter_expense_description), snackbarText(form))

        form.findViewById<EditText>(R.id.purpose).setText("Lunch with a client")
        click(form, R.id.saveButton)
        Run.until { expense("Lunch with a client")?.takeIf { it.id > 0 } != null }
        val saved = expense("Lunch with a client")!!
        assertEquals(12.5, saved.total, 0.001)
        // Fields the form leaves unset are saved as who "Unknown" and category "Office", and a
        // business is attached.
        assertEquals("Unknown" to "Office", saved.who to saved.category_obj.name)
        assertNotNull(saved.business_obj)
    }

    @Test
    fun theListHasOneSectionAMonthWithItsTotalAtItsFirstRow() {
        // Builds an unsaved expense with only a date and a total.
        fun on(day: String, total: Double) = Expense().apply { Expense.setDate(this, SimpleDateFormat("yyyy-MM-dd").parse(day)); this.total = total }
        // Two expenses share the newest month and one falls in the month before.
        val manager = ExpenseListManager(listOf(on("2024-03-20", 10.0), on("2024-03-02", 2.5), on("2024-02-28", 7.0)))
        // The three expenses give two sections, one per month.
        assertEquals(2, manager.sections.size)
        // Months count from zero here. Section 2 starts at row 0 with a total of 10.0 + 2.5 =
        // 12.5.
        assertEquals(0 to 12.5, manager.getSectionForMonth(2024, 2).let { it.index to it.total })
        // The older month's section starts at row 2, after the newer month's two rows, and totals
        // 7.0.
        assertEquals(2 to 7.0, manager.getSectionForMonth(2024, 1).let { it.index to it.total })
        // A month with no expenses has no section, so the lookup returns null.
        assertNull(manager.getSectionForMonth(2024, 0))
    }

    @Test
    fun editAnExpenseFromTheListThenDeleteItWithALongPress() {
        syncedUser()
        // The saved expense is the list's only row, so row 0 is it.
        val id = saveExpense("Taxi").id
        val tabs = expensesTab(classified = true)
        click(row(tabs.findViewById(R.id.expenses_list), 0).findViewById(R.id.expense_layout))
        val form = next<BriretoVGActivity>(tabs)
        assertEquals("Taxi", form.findViewById<EditText>(R.id.purpose).text.toString())
        form.findViewById<EditText>(R.id.purpose).setText("Taxi to the airport")
        click(form, R.id.saveButton)
        Run.until { expense("Taxi to the airport") != null }
        // Editing keeps the id, so the record is updated rather than saved again.
        assertEquals(id, expense("Taxi to the airport")!!.id)

        // A long press asks for confirmation, and after OK the expense disappears from Realm.
        row(tabs.findViewById(R.id.expenses_list), 0).findViewById<View>(R.id.expense_layout).performLongClick()
        confirm()
        Run.until { expense("Taxi to the airport") == null }
    }

    @Test
    fun anExpenseSavedWithoutACategoryReopens() {
        // Only Run.newUser is used here, not syncedUser.
        Run.newUser()
        val business = saveExpense("Parking").business_obj.name
        val tabs = expensesTab(classified = true)
        click(row(tabs.findViewById(R.id.expenses_list), 0).findViewById(R.id.expense_layout))
        val form = next<BriretoVGActivity>(tabs)
        // Reopening shows the saved business name and an empty category name.
        assertEquals(business, form.findViewById<TextView>(R.id.businessNameDescription).text.toString())
        assertEquals("", form.findViewById<TextView>(R.id.categoryName).text.toString())
    }

    @Test
    fun aPurposeTypedWhileReviewingAnUnclassifiedExpenseIsSavedAsItsDescription() {
        val email = syncedUser()
        val token = User.tokenString(User.getCurrent(realm))
        // A bank transaction without a vendor name and its receipt: their match is reviewed before it is saved.
        server("addTransaction", email, -42.0, "", Date(), realm.where(Category::class.java).findFirst()!!.id)
        // The uploader runs as a started service with one picture and its recognised text, as the
        // capture screen would start it.
        Robolectric.buildService(UnclassifiedReceiptUploader::class.java, Intent(Run.app, UnclassifiedReceiptUploader::class.java)
                .putExtra(UnclassifiedReceiptUploader.EXTRA_RECEIPT_URIS, arrayOf<Parcelable>(Uri.fromFile(picture())))
                .putExtra(UnclassifiedReceiptUploader.EXTRA_RECEIPT_TEXT, arrayOf("TOTAL 42.00"))).create().startCommand(0, 1)
        // Polls the server directly until the receipt's smart match is in the queue, with a count
        // of 1.
        Run.until { API.getInstance().apiService.getSmartMatchQueue(token, 1).execute().body()!!.count == 1L }
        val tabs = expensesTab(classified = false)
        val list = tabs.findViewById<RecyclerView>(R.id.unclassified_expense_list)
        val matches = (list.adapter as UnclassifiedExpenseAdapter).expenses
        // The adapter fills asynchronously. The wait is for a match holding both a transaction and
        // a receipt before its row is clicked.
        Run.until { matches.any { it.smartMatch.transaction != null && it.smartMatch.receipt != null } }
        // The business button is on the first row that has a transaction.
        click(row(list, matches.indexOfFirst { it.smartMatch.transaction != null }).findViewById<ClassifyExpenseView>(R.id.classify_expense_view).businessButton)
        val reviewing = shadowOf(tabs).nextStartedActivityForResult
        // The review screen is built by hand from the intent the tabs started, because Robolectric
        // records started activities without launching them.
        val review = open(ViewContainerActivity::class.java, reviewing.intent)
        review.findViewById<EditText>(R.id.classify_expense_description_input).setText("Printer paper")
        click(review, R.id.save)
        Run.until { review.isFinishing }
        // Handing the review's result back to the tabs is what saves the expense.
        shadowOf(tabs).receiveResult(reviewing.intent, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        Run.until { realm.where(Expense::class.java).findAll().any { it.id > 0 } }
        // The description is checked on the server, so the typed purpose must have been sent with
        // the save.
        assertEquals("Printer paper", API.getInstance().apiService.getExpenses(token, 1).execute().body()!!.results.single().description)
    }

    @Test
    fun theCanadianTaxesShowOnlyForCAD() {
        syncedUser()
        // The Canadian charges block follows the user's cash unit. It is hidden for the synced
        // user, and a new form is opened after the unit changes.
        assertEquals(View.GONE, form(-100).findViewById<View>(R.id.canada_charges).visibility)
        // The cash unit is changed inside a Realm transaction.
        realm.apply { executeTransaction { User.getCurrent(it).variables.cash_unit = "CAD" } }
        assertEquals(View.VISIBLE, form(-100).findViewById<View>(R.id.canada_charges).visibility)
    }

    @Test
    fun deletingTheReceiptOfASavedExpenseClearsItOnTheForm() {
        syncedUser()
        val expense = saveExpense("Hotel", picture())
        // Opening the saved expense's form lets the receipt button edit its receipt rather than
        // capture a new one.
        val form = form(expense.id)
        click(form, R.id.receipt)
        val editing = shadowOf(form).nextStartedActivityForResult
        // The edit screen is started with the id of the expense's first receipt.
        assertEquals(expense.receipt_objs.first()!!.id, editing.intent.getLongExtra("receipt_id", -1))
        val edit = open(ViewContainerActivity::class.java, editing.intent)
        click(edit, R.id.save_block_delete)
        confirm()
        // The delete is confirmed first, and the edit screen finishes afterwards with
        // RESULT_DELETED.
        Run.until { edit.isFinishing }
        assertEquals(ExpenseEditReceipt.RESULT_DELETED, shadowOf(edit).resultCode)

        shadowOf(form).receiveResult(editing.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // After the deleted result is handed back, the receipt view's tag is empty.
        assertEquals("", form.findViewById<View>(R.id.receipt).tag)
    }

    @Test
    fun categoriesCannotBeAddedOrDeletedDuringASync() {
        syncedUser()
        // Reads the category list from Realm for the counts below.
        val categories = CategoryDataManager(Run.app, realm)
        // Opens the category form modally. Id 0 means a new category, and another id edits that
        // category.
        fun categoryForm(id: Long) = open(ModalViewContainerActivity::class.java, Intent(Run.app, ModalViewContainerActivity::class.java)
                .putExtra(ViewContainerActivity.KEY_VIEW_NAME, CategoryFormView::class.java.name).putExtra(CategoryFormView.EXTRA_ID, id))
        // sSyncing is a static flag, so the finally block resets it even when an assertion fails,
        // and later tests do not inherit a running sync.
        try {
            BriretoBackgroundSyncService.sSyncing = true
            val add = categoryForm(0)
            add.findViewById<EntryTextView>(R.id.category_form_name).setText("Fuel")
            click(add, R.id.save_block_save)
            Run.idle()
            // While syncing, saving only shows the wait-for-sync toast and adds nothing, so the
            // synced user's single category stays alone.
            assertEquals(Run.app.getString(R.string.wait_for_sync), ShadowToast.getTextOfLatestToast())
            assertEquals(1, categories.list.size)

            BriretoBackgroundSyncService.sSyncing = false
            click(add, R.id.save_block_save)
            // The same form saves once the flag is cleared, and the wait lasts until Fuel has a
            // positive id.
            Run.until { categories.list.any { it.name == "Fuel" && it.id > 0 } }
            val fuel = categories.list.first { it.name == "Fuel" }
            // A new category is saved with type TYPE_GE.
            assertEquals("Fuel" to Category.TYPE_GE, fuel.name to fuel.type)

            BriretoBackgroundSyncService.sSyncing = true
            categoryForm(fuel.id).findViewById<View>(R.id.save_block_delete).performClick()
            Run.idle()
            assertEquals(Run.app.getString(R.string.wait_for_sync), ShadowToast.getTextOfLatestToast())
            // Deletion is refused the same way, so both categories remain.
            assertEquals(2, categories.list.size)
        } finally {
            BriretoBackgroundSyncService.sSyncing = false
        }
    }
}
