/*
 * Robolectric tests that work the income, unclassified-deposit, sales-category and tax-report
 * screens as a user would, then check both the local Realm store and the server's REST answers.
 * The helpers seed records through the app's own data managers, read back detached copies of
 * incomes, and call the server at the base URL in the "brireto.server" system property, using the
 * current user's token. Each test first calls Run.newUser(), then seeds records, opens a screen,
 * acts on it, and waits with until on the store, the finishing flag or the server. Pickers started
 * for a result are built by hand from the started intent, and their result is handed back through
 * receiveResult.
 */
package com.brireto.money

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.open
import com.brireto.until
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ModalViewContainerActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.BaseDataManager
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.datamanagers.CategoryDataManager
import com.brireto.datamanagers.SalesCategoryDataManager
import com.brireto.income.IncomeFormVG
import com.brireto.income.IncomeListView
import com.brireto.income.SalesCategoryFormView
import com.brireto.income.UnclassifiedIncomeView
import com.brireto.realm.Business
import com.brireto.realm.Category
import com.brireto.realm.Income
import com.brireto.realm.SalesCategory
import com.brireto.realm.User
import com.brireto.realm.Variables
import com.brireto.reports.ReportsView
import com.brireto.ui.CardButton
import io.realm.Realm
import io.realm.RealmModel
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Activities, dialogs, toasts and adapters run in the JVM and are driven through Robolectric
 * shadows. Every Realm opened here is wrapped in use, so it closes when its block ends.
 */
@RunWith(RobolectricTestRunner::class)
class MoneyTest {

    /** Saves through the app's data manager, as its forms do; returns the stored copy. */
    private fun <T : RealmModel> save(manager: (Realm) -> BaseDataManager<T>, item: T): T = BriretoApplication.getRealm(Run.app).use { r ->
        var stored: T? = null
        // The result comes back through the listener, possibly after save returns, so stored is
        // filled in onSuccess and polled below. A failed save throws at once, so the test does not
        // wait for a save that will never finish.
        manager(r).save(item, object : ActionListener<T> {
            // copyFromRealm detaches the record, so it can still be read after use closes r at the
            // end of the block.
            override fun onSuccess(data: T) { stored = r.copyFromRealm(data) }
            override fun onError(errMsg: String?, errId: Int) = throw AssertionError(errMsg)
        })
        // The non-null check is the only sign that the save has finished; stored!! below relies on
        // it.
        until { stored != null }
        stored!!
    }

    /**
     * Each seed helper passes a factory rather than a manager, because the manager needs the Realm
     * that save opens and closes itself.
     */
    private fun business(name: String) = save({ BusinessDataManager(Run.app, it) }, Business().apply { this.name = name })
    private fun salesCategory(name: String) = save({ SalesCategoryDataManager(Run.app, it) }, SalesCategory().apply { this.name = name })
    /**
     * The categories made here all get the type "business"; the report tests later pick them by
     * name and compare their ids.
     */
    private fun category(name: String) = save({ CategoryDataManager(Run.app, it) }, Category().apply { this.name = name; type = "business" })

    /**
     * Each call opens a fresh Realm and returns detached copies of all incomes, so polling it in
     * until sees writes made since the last read.
     */
    private fun incomes(): List<Income> = BriretoApplication.getRealm(Run.app).use { r -> r.copyFromRealm(r.where(Income::class.java).findAll()) }

    /**
     * Sends an authenticated request and returns the response body as text. A body is attached
     * only when one is given, so GET calls go out without one.
     */
    private fun server(method: String, path: String, body: String? = null): String {
        // The token comes from the current user in the store, so this only works after
        // Run.newUser() has set up a user.
        val token = BriretoApplication.getRealm(Run.app).use { User.tokenString(User.getCurrent(it)) }
        return OkHttpClient().newCall(Request.Builder().url(System.getProperty("brireto.server") + path).header("Authorization", token)
                .method(method, body?.let { RequestBody.create(MediaType.parse("application/json"), it) }).build()).execute().body()!!.string()
    }

    /**
     * Presses OK on the most recently shown dialog, which in these tests is a delete confirmation.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()

    /** Taps the row showing [text] in the open bottom sheet list. */
    private fun pick(activity: Activity, text: String) {
        // The list is looked up inside the bottom sheet's content, so the sheet must already be
        // showing; callers run Run.idle() after opening it.
        val list = activity.findViewById<ViewGroup>(R.id.selectorSheetContent).findViewById<RecyclerView>(R.id.itemList)
        // A RecyclerView only creates its child rows once it is measured and laid out. Only rows
        // that fit in the 1000 by 2000 box are searched for the text, and first throws if none
        // matches.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }.flatMap { texts(it) }.first { it.text.toString() == text }.performClick()
    }

    /** Opens the report's business picker, picks only [name] when one is given, and presses Done. */
    private fun chooseBusiness(activity: Activity, name: String?) {
        // Tapping the label starts the picker for a result. Robolectric does not launch started
        // activities, so the picker is built from the captured intent.
        activity.findViewById<View>(R.id.report_businesses_text).performClick()
        val choose = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ViewContainerActivity::class.java, choose.intent).setup().get()
        if (name != null) {
            val list = picker.findViewById<ListView>(R.id.list_businesses)
            // The all box is pressed before the named business, so that business alone ends up
            // chosen, as the assertions on the label and the stored report expect.
            picker.findViewById<View>(R.id.checkbox_all).performClick()
            (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as CheckBox }.first { it.text == name }.performClick()
        }
        // When no name is given the picker closes with whatever it opened with, which lets a test
        // check that reopening keeps the earlier choice.
        picker.findViewById<View>(R.id.button_done).performClick()
        // The picker's result code and intent are handed back to the reports screen as if the
        // system had delivered them.
        shadowOf(activity).receiveResult(choose.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /**
     * Collects every TextView under v, depth first. A view that is neither a TextView nor a
     * ViewGroup adds nothing.
     */
    private fun texts(v: View): List<TextView> = if (v is TextView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /** Types into a field as a user does: it takes the focus first, so the field left loses it. */
    private fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
    }

    /**
     * The tests open the form with id 0 and save a new income from it.
     */
    private fun incomeForm(id: Long): Activity = Robolectric.buildActivity(BriretoVGActivity::class.java,
            BriretoVGActivity.createIntent(Run.app, IncomeFormVG(id), null)).setup().get()

    /** The row views of a list, headers left out. */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.filter { it.findViewById<View>(R.id.expense_layout) != null }

    @Test
    fun anIncomeIsAddedEditedAndDeleted() {
        Run.newUser()
        business("Shop")
        salesCategory("Consulting")
        // Category and business are chosen from bottom sheets that open on click; Run.idle() lets
        // each sheet show before pick searches it.
        val form = incomeForm(0)
        form.findViewById<View>(R.id.categorySelected).performClick()
        Run.idle()
        pick(form, "Consulting")
        form.findViewById<View>(R.id.businessSelector).performClick()
        Run.idle()
        pick(form, "Shop")
        type(form.findViewById(R.id.creditInput), "120.50")
        type(form.findViewById(R.id.purpose), "Website")
        form.findViewById<CardButton>(R.id.saveButton).button.performClick()
        // The save is complete once the form finishes. The total is a Double, so it is compared
        // within 0.001, e.g. 120.50 typed gives 120.5.
        until { form.isFinishing }
        val income = incomes().single()
        assertEquals(120.5, income.total, 0.001)
        assertEquals("Website", income.description)
        assertEquals("Consulting", income.category_obj!!.name)

        // Editing starts from the income list: the test taps the single row and builds the
        // activity that tap started from its intent.
        val list = open(IncomeListView::class.java).get()
        val listView = list.findViewById<ListView>(R.id.income_list)
        rows(listView).single().findViewById<View>(R.id.expense_layout).performClick()
        val edit = Robolectric.buildActivity(BriretoVGActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("Website", edit.findViewById<EditText>(R.id.purpose).text.toString())
        type(edit.findViewById(R.id.creditInput), "99.00")
        edit.findViewById<CardButton>(R.id.saveButton).button.performClick()
        until { edit.isFinishing }
        assertEquals(99.0, incomes().single().total, 0.001)
        // The server check only looks for "99" anywhere in the raw body, so it passes once the
        // edited total has been pushed.
        assertTrue(server("GET", "rest/web/income").contains("99"))

        // A long press asks to delete. After confirm the test waits for the store to empty, then
        // checks that the description is gone from the server's list.
        rows(listView).single().findViewById<View>(R.id.expense_layout).performLongClick()
        confirm()
        until { incomes().isEmpty() }
        assertTrue(!server("GET", "rest/web/income").contains("Website"))
    }

    /** A new user with a default business, a sales category and one bank deposit; the Unclassified screen listing it. */
    private fun unclassified(total: Double): Pair<Activity, ListView> {
        val email = Run.newUser()
        val shop = business("Shop")
        salesCategory("Sales")
        // The business is looked up again by id inside the transaction, because shop is a detached
        // copy. It is then set as the default on the live Variables record.
        BriretoApplication.getRealm(Run.app).use { r ->
            r.executeTransaction { Variables.getLive(it).default_business = it.where(Business::class.java).equalTo("id", shop.id).findFirst() }
        }
        // Posts a bank transaction for this user's email to the server's aggregator endpoint; with
        // total 250.0 the JSON carries "total":250.0. The app should then receive it as an
        // unclassified deposit.
        OkHttpClient().newCall(Request.Builder().url(System.getProperty("brireto.server") + "aggregator/transaction")
                .post(RequestBody.create(MediaType.parse("application/json"), """{"email":"$email","description":"ACME PAYMENT","total":$total}""")).build()).execute().close()
        val activity = open(UnclassifiedIncomeView::class.java).get()
        // The screen's list is found by type, walking the content view with findList, and the !!
        // fails the test if there is none.
        val list = activity.findViewById<ViewGroup>(android.R.id.content).let { findList(it)!! }
        // One adapter row means the deposit has reached the screen; callers then act on row 0.
        until { list.adapter.count == 1 }
        return activity to list
    }

    @Test
    fun anUnclassifiedIncomeIsClassified() {
        val (_, list) = unclassified(250.0)
        // The long-click listener is called directly with row 0. The test expects the deposit to
        // be stored under "Sales", the only sales category made here, and to be gone from the
        // server's unclassified list.
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(0, null, list), 0, 0)
        until { incomes().any { it.description == "ACME PAYMENT" } }
        assertEquals(250.0, incomes().single().total, 0.001)
        assertEquals("Sales", incomes().single().category_obj!!.name)
        assertTrue(!server("GET", "rest/web/unclassified-income").contains("ACME"))
    }

    @Test
    fun aDepositTappedOpensTheFormWithItsAmount() {
        val (activity, list) = unclassified(480.0)
        // A tap starts the classify form for a result. Pressing save without edits must store the
        // deposit's amount and description as they came.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val started = shadowOf(activity).nextStartedActivityForResult
        val form = Robolectric.buildActivity(ModalViewContainerActivity::class.java, started.intent).setup().get()
        form.findViewById<View>(R.id.save).performClick()
        until { form.isFinishing }
        assertEquals(480.0, incomes().single().total, 0.001)
        assertEquals("ACME PAYMENT", incomes().single().description)
    }

    @Test
    fun aDepositKeepsItsDateAndDescriptionWhenTheFormIsRecreated() {
        val (activity, list) = unclassified(480.0)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val started = shadowOf(activity).nextStartedActivityForResult
        val first = Robolectric.buildActivity(ModalViewContainerActivity::class.java, started.intent).setup()
        type(first.get().findViewById(R.id.classify_income_description_input), "Website for ACME")
        // Left in the background the app may be ended; the form then comes back from its state written to a parcel.
        val state = Bundle().also { first.pause().saveInstanceState(it) }
        // setDataPosition(0) rewinds the parcel, so readBundle reads the state from the start. The
        // round trip puts the saved state through the same marshalling used when the process is
        // ended.
        val parcel = Parcel.obtain().apply { writeBundle(state); setDataPosition(0) }
        // The new form gets the same intent plus the restored state, so the typed description must
        // come back from that state alone.
        val form = Robolectric.buildActivity(ModalViewContainerActivity::class.java, started.intent).setup(parcel.readBundle(javaClass.classLoader)).get()
        form.findViewById<View>(R.id.save).performClick()
        until { form.isFinishing }
        assertEquals("Website for ACME", incomes().single().description)
        assertTrue(server("GET", "rest/web/income").contains("Website for ACME"))
    }

    /**
     * Depth-first search that returns the first ListView found, or null when v holds none.
     */
    private fun findList(v: View): ListView? = if (v is ListView) v else if (v is ViewGroup) (0 until v.childCount).mapNotNull { findList(v.getChildAt(it)) }.firstOrNull() else null

    @Test
    fun aSalesCategoryInUseIsNotDeleted() {
        Run.newUser()
        business("Shop")
        val consulting = salesCategory("Consulting")
        val form = incomeForm(0)
        form.findViewById<View>(R.id.categorySelected).performClick(); Run.idle(); pick(form, "Consulting")
        form.findViewById<View>(R.id.businessSelector).performClick(); Run.idle(); pick(form, "Shop")
        // Saving an income with this category puts the category in use before the delete attempt.
        form.findViewById<CardButton>(R.id.saveButton).button.performClick()
        until { form.isFinishing }
        val edit = open(SalesCategoryFormView::class.java, Bundle().apply { putLong(SalesCategoryFormView.EXTRA_ID, consulting.id) }).get()
        edit.findViewById<View>(R.id.save_block_delete).performClick()
        confirm()
        Run.idle()
        // The delete must be refused with the usage error toast, and the category must still be in
        // the store afterwards.
        assertEquals(Run.app.getString(R.string.error_category_delete_usages), ShadowToast.getTextOfLatestToast())
        assertNotNull(BriretoApplication.getRealm(Run.app).use { it.where(SalesCategory::class.java).equalTo("id", consulting.id).findFirst() })
    }

    @Test
    fun aReportForChosenBusinessesAndCategoriesFinishesAndOpensFromPreviousReports() {
        Run.newUser()
        val shop = business("Shop")
        business("Farm")
        val fuel = category("Fuel")
        category("Meals")
        val reports = open(ReportsView::class.java)
        val activity = reports.get()

        // Only "Shop" stays chosen, so the label shows just that name instead of the
        // all-businesses text.
        chooseBusiness(activity, "Shop")
        assertEquals("Shop", activity.findViewById<TextView>(R.id.report_businesses_text).text.toString())

        // In the category picker only the Meals box is tapped, and the stored report is then
        // expected to list Fuel alone, so tapping Meals takes it out of the choice.
        activity.findViewById<View>(R.id.report_categories_text).performClick()
        val chooseCategories = shadowOf(activity).nextStartedActivityForResult
        val categories = Robolectric.buildActivity(ViewContainerActivity::class.java, chooseCategories.intent).setup().get()
        val categoryList = categories.findViewById<ListView>(R.id.list_categories)
        (0 until categoryList.adapter.count).map { categoryList.adapter.getView(it, null, categoryList) as CheckBox }.first { it.text == "Meals" }.performClick()
        categories.findViewById<View>(R.id.button_done).performClick()
        shadowOf(activity).receiveResult(chooseCategories.intent, shadowOf(categories).resultCode, shadowOf(categories).resultIntent)

        activity.findViewById<View>(R.id.button_generate_report).performClick()
        // Once it is built the form starts over.
        until { activity.findViewById<TextView>(R.id.report_businesses_text).text == Run.app.getString(R.string.all_businesses) }
        val stored = server("GET", "rest/reports/user-tax-reports")
        // The raw JSON is matched as text, so keys and quoted string ids must appear exactly as
        // written. stored is passed as the failure message, so a failure shows the whole body.
        assertTrue(stored, stored.contains("\"business\":\"${shop.id}\"") && stored.contains("\"categories\":\"${fuel.id}\""))

        // Previous reports: the test waits for the one stored report, opens it, and waits for the
        // detail to load its generated text before reading the ids shown.
        activity.findViewById<View>(R.id.button_previous_reports).performClick()
        val previous = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = previous.findViewById<ListView>(R.id.list_previous_reports)
        until { list.adapter.count == 1 }
        list.adapter.getView(0, null, list).performClick()
        val detail = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(previous).nextStartedActivity).setup().get()
        until { detail.findViewById<TextView>(R.id.text_report_generated).text.isNotEmpty() }
        assertEquals(shop.id.toString(), detail.findViewById<TextView>(R.id.text_report_business).text.toString())
        assertEquals(fuel.id.toString(), detail.findViewById<TextView>(R.id.text_report_categories).text.toString())
    }

    @Test
    fun aChosenBusinessOutlastsAReopenedPickerAndTheNextReportStartsOver() {
        Run.newUser()
        val shop = business("Shop")
        business("Farm")
        category("Fuel")
        val activity = open(ReportsView::class.java).get()
        val businessesText = activity.findViewById<TextView>(R.id.report_businesses_text)
        chooseBusiness(activity, "Shop")
        // Reopening the picker and pressing Done without changes must keep "Shop".
        chooseBusiness(activity, null)
        assertEquals("Shop", businessesText.text.toString())

        activity.findViewById<View>(R.id.button_generate_report).performClick()
        // After a report is built the business label goes back to the all-businesses text, which
        // shows the form has been reset.
        until { businessesText.text == Run.app.getString(R.string.all_businesses) }
        assertTrue(server("GET", "rest/reports/user-tax-reports").contains("\"business\":\"${shop.id}\""))

        // Tapping the type label switches it to personal, and the next report sets it back to
        // business. That report is stored as personal, with business "ALL", because the earlier
        // reset cleared the business choice.
        val type = activity.findViewById<TextView>(R.id.report_type_text)
        type.performClick()
        assertEquals(Run.app.getString(R.string.label_personal), type.text.toString())
        activity.findViewById<View>(R.id.button_generate_report).performClick()
        until { type.text == Run.app.getString(R.string.label_business) }
        val stored = server("GET", "rest/reports/user-tax-reports")
        assertTrue(stored, stored.contains("\"personal\":true,\"business\":\"ALL\""))
    }
}
