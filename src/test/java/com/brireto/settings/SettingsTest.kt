/*
 * Robolectric tests for settings screens: the unit choice, the version label, vehicle and odometer
 * forms, the auto-trip schedule, linking a bank account through the web widget, and picking a
 * calendar event. Each test sets up a new user, works the screen through its views, dialogs and
 * started intents, and checks the store, the saved schedule or the server's REST answer. Pickers
 * started for a result are built from the captured intent and their result handed back with
 * receiveResult. A calendar provider declared here returns one event for whatever day is queried.
 */
package com.brireto.settings

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.open
import com.brireto.until
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.misc.CalendarEventSelectView
import com.brireto.model.AutoTripDaySchedule
import com.brireto.realm.Business
import com.brireto.realm.Odometer
import com.brireto.realm.Trip
import com.brireto.realm.User
import com.brireto.realm.Variables
import com.brireto.realm.Vehicle
import com.brireto.ui.EntryTextView
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Returns a detached copy of the first record of type whose field equals value, or null when
     * there is none.
     */
    private fun <T : io.realm.RealmModel> find(type: Class<T>, field: String, value: String): T? = BriretoApplication.getRealm(Run.app).use { r ->
        r.where(type).equalTo(field, value).findFirst()?.let { r.copyFromRealm(it) }
    }

    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()

    /**
     * Fills in the name and saves. Id 0 adds a new vehicle and a stored id renames it. The save
     * may finish later, so callers wait for isFinishing.
     */
    private fun vehicleForm(name: String, id: Long = 0): Activity {
        val activity = open(VehicleFormView::class.java, Bundle().apply { putLong(VehicleFormView.EXTRA_ID, id) }).get()
        activity.findViewById<EntryTextView>(R.id.business_form_name).setText(name)
        activity.findViewById<View>(R.id.save_block_save).performClick()
        return activity
    }

    @Test
    fun theUnitsSwitchStoresCanadianUnitsAndPushesThem() {
        Run.newUser()
        val screen = open(NewSettingsView::class.java)
        // Choosing the Canadian option and then pausing the screen must leave CAD and km in the
        // current Variables.
        screen.get().findViewById<RadioGroup>(R.id.locationSettings).check(R.id.locationCaSettings)
        screen.pause()
        Variables.getCurrent(Run.app).let {
            assertEquals("CAD", it.cash_unit)
            assertEquals("km", it.distance_unit)
        }
        // The push clears the upload flag once the server has taken them.
        until { BriretoApplication.getRealm(Run.app).use { Variables.getLive(it).flags } == 0 }
    }

    @Test
    fun theSettingsShowTheAppVersion() {
        Run.newUser()
        // The label is compared with a literal, so this assertion has to change whenever the app's
        // version name does.
        assertEquals("8.0.4", open(NewSettingsView::class.java).get().findViewById<TextView>(R.id.versionName).text.toString())
    }

    @Test
    fun aVehicleIsAddedRenamedRefusedWhileInUseAndDeleted() {
        Run.newUser()
        val added = vehicleForm("Van")
        until { added.isFinishing }
        // A positive id shows the vehicle got a stored id once saved.
        val id = find(Vehicle::class.java, "name", "Van")!!.id
        assertTrue(id > 0)
        val renamed = vehicleForm("Truck", id)
        until { renamed.isFinishing }
        assertEquals("Truck", find(Vehicle::class.java, "name", "Truck")!!.name)
        // A trip pointing at the vehicle is written straight to the store under id -77, so the
        // vehicle is in use. The first delete must then fail with the generic toast and leave the
        // vehicle in place.
        BriretoApplication.getRealm(Run.app).use { r ->
            r.executeTransaction { it.copyToRealm(Trip().apply { setId(-77); setVehicle_obj(it.where(Vehicle::class.java).equalTo("id", id).findFirst()) }) }
        }
        val form = open(VehicleFormView::class.java, Bundle().apply { putLong(VehicleFormView.EXTRA_ID, id) }).get()
        form.findViewById<View>(R.id.save_block_delete).performClick()
        confirm()
        assertEquals(Run.app.getString(R.string.delete_fail_generic), ShadowToast.getTextOfLatestToast())
        assertNotNull(find(Vehicle::class.java, "name", "Truck"))
        // Removing that trip frees the vehicle, so the second delete finishes the form and removes
        // it.
        BriretoApplication.getRealm(Run.app).use { r -> r.executeTransaction { it.where(Trip::class.java).equalTo("id", -77L).findAll().deleteAllFromRealm() } }
        form.findViewById<View>(R.id.save_block_delete).performClick()
        confirm()
        until { form.isFinishing }
        assertNull(find(Vehicle::class.java, "name", "Truck"))
    }

    @Test
    fun anOdometerReadingWithABadYearIsRefused() {
        Run.newUser()
        // An odometer reading needs a vehicle, so one is saved first and then chosen through the
        // picker started for a result.
        val car = vehicleForm("Car")
        until { car.isFinishing }
        val screen = open(OdometerFormView::class.java)
        val activity = screen.get()
        activity.findViewById<View>(R.id.odometer_form_vehicle).performClick()
        val choose = shadowOf(activity).nextStartedActivityForResult
        val vehicles = Robolectric.buildActivity(ViewContainerActivity::class.java, choose.intent).setup().get()
        val list = vehicles.findViewById<ListView>(R.id.list)
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.first { v -> v.findViewById<TextView?>(R.id.text)?.text == "Car" }.performClick()
        shadowOf(activity).receiveResult(choose.intent, shadowOf(vehicles).resultCode, shadowOf(vehicles).resultIntent)
        // "20x4" is not a number, so save must refuse with the year toast, keep the form open and
        // store no odometer.
        activity.findViewById<EntryTextView>(R.id.odometer_form_year).setText("20x4")
        activity.findViewById<EntryTextView>(R.id.odometer_form_mileage).setText("1200")
        activity.findViewById<View>(R.id.save_block_save).performClick()
        assertEquals(Run.app.getString(R.string.validation_year_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(0L, BriretoApplication.getRealm(Run.app).use { it.where(Odometer::class.java).count() })
    }

    @Test
    fun theScheduleIsSaved() {
        Run.newUser()
        val activity = open(AutoTripSettingsView::class.java).get()
        activity.findViewById<CompoundButton>(R.id.enabled_switch).isChecked = true
        activity.findViewById<CompoundButton>(R.id.scheduled_switch).isChecked = true
        // Child 1 of the layout is the row that the loaded schedule reports as days[1].
        val monday = activity.findViewById<android.view.ViewGroup>(R.id.vertical_layout).getChildAt(1)
        monday.findViewById<CompoundButton>(R.id.enabled_checkbox).isChecked = true
        monday.findViewById<View>(R.id.start_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // 9:30 is stored as milliseconds since midnight: (9 × 60 + 30) × 60 × 1000 = 34,200,000.
        // Day 2 was never ticked, so it stays disabled.
        val days = AutoTripDaySchedule.load(Run.app)
        assertTrue(AutoTripDaySchedule.isEnabled(Run.app))
        assertTrue(days[1].enabled)
        assertEquals((9 * 60 + 30) * 60 * 1000, days[1].startTime)
        assertFalse(days[2].enabled)
    }

    @Test
    fun aBankAccountIsLinkedToABusinessAfterTheWidgetCompletes() {
        val email = Run.newUser()
        var shop: Business? = null
        // The business is saved through its data manager and copied out while the Realm is still
        // open.
        BriretoApplication.getRealm(Run.app).use { r ->
            BusinessDataManager(Run.app, r).save(Business().apply { name = "Shop" }, object : ActionListener<Business> {
                override fun onSuccess(data: Business) { shop = r.copyFromRealm(data) }
                override fun onError(errMsg: String?, errId: Int) = throw AssertionError(errMsg)
            })
            until { shop != null }
        }
        val banks = open(ManageBanksView::class.java)
        banks.get().findViewById<View>(R.id.add).performClick()
        // The widget activity may be started later than the click, so the test waits for it before
        // building it from the intent.
        until { shadowOf(banks.get()).peekNextStartedActivity() != null }
        val widget = Robolectric.buildActivity(BriretoVGActivity::class.java, shadowOf(banks.get()).nextStartedActivity).setup().get()
        // The user connects a bank in the widget; the aggregator then reports it to the server.
        val body = """{"email":"$email","institution_name":"First Bank","accounts":["Checking"]}"""
        // The connection is posted to the server's aggregator endpoint for this user's email
        // before the widget reports that it is done.
        OkHttpClient().newCall(Request.Builder().url(System.getProperty("brireto.server") + "aggregator/connect")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().close()
        val web = widget.findViewById<WebView>(R.id.webView)
        assertEquals(System.getProperty("brireto.server") + "web/banking/mx-widget", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mx://connected"))
        assertTrue(widget.isFinishing)
        // Like a phone without a custom-tabs browser: the unbind on stop is refused.
        shadowOf(Run.app).setUnbindServiceShouldThrowIllegalArgument(true)
        // The screen goes through stop and back to resume, and this must not fail while unbinding
        // throws.
        banks.pause().stop().restart().start().resume()
        val bankList = banks.get().findViewById<RecyclerView>(R.id.bankList)
        until { bankList.adapter!!.itemCount == 1 }
        // Laying out the list creates its rows, so child 0 is the one bank the server returned.
        bankList.measure(0, 0); bankList.layout(0, 0, 1000, 2000)
        bankList.getChildAt(0).performClick()
        val accountsIntent = shadowOf(banks.get()).nextStartedActivity
        val accounts = Robolectric.buildActivity(ViewContainerActivity::class.java, accountsIntent).setup().get()
        val accountList = accounts.findViewById<RecyclerView>(R.id.banking_accounts_list)
        until { (accountList.adapter?.itemCount ?: 0) == 1 }
        accountList.measure(0, 0); accountList.layout(0, 0, 1000, 2000)
        // Ticking sync on the account starts the business picker with REQUEST_BUSINESS. Picking
        // Shop finishes the picker, and its result is handed back to the accounts screen.
        accountList.getChildAt(0).findViewById<CompoundButton>(R.id.row_bank_account_sync).isChecked = true
        val select = shadowOf(accounts).nextStartedActivityForResult
        assertEquals(BankingAccountsView.REQUEST_BUSINESS, select.requestCode)
        val businesses = Robolectric.buildActivity(ViewContainerActivity::class.java, select.intent).setup().get()
        val list = businesses.findViewById<ListView>(R.id.list)
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.first { v -> v.findViewById<TextView?>(R.id.text)?.text == "Shop" }.performClick()
        assertTrue(businesses.isFinishing)
        shadowOf(accounts).receiveResult(select.intent, shadowOf(businesses).resultCode, shadowOf(businesses).resultIntent)
        // The spinner stays up until the app has the server's answer; the server then holds the account as linked to the business.
        until { accounts.findViewById<View>(R.id.pairViewProgress).visibility == View.GONE }
        // Spaces are removed from the server's body, so the JSON can be matched as text against
        // the exact key and value in the assertion.
        val token = BriretoApplication.getRealm(Run.app).use { User.tokenString(User.getCurrent(it)) }
        val institutions = OkHttpClient().newCall(Request.Builder().url(System.getProperty("brireto.server") + "rest/web/banking/institutions")
                .header("Authorization", token).build()).execute().body()!!.string().replace(" ", "")
        assertTrue(institutions, institutions.contains("\"linked_with_brireto\":true") && institutions.contains("\"business\":${shop!!.id}"))
    }

    /** The phone's calendar: event instances of the day asked. */
    class Calendar : ContentProvider() {
        override fun onCreate() = true
        /**
         * Each query returns one row: the event starts one hour and ends two hours after the
         * millisecond value in path segment 2 of the URI, and the fourth column holds 0.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply { addRow(arrayOf("Client lunch", uri.pathSegments[2].toLong() + 3600000, uri.pathSegments[2].toLong() + 7200000, 0)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aCalendarEventIsChosenIntoTheForm() {
        Run.newUser()
        Robolectric.setupContentProvider(Calendar::class.java, CalendarContract.AUTHORITY)
        shadowOf(Run.app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Events sent through the screen's static calendarEventSubj are collected, so the test can
        // check that one tap sends exactly one.
        val picked = mutableListOf<String>()
        CalendarEventSelectView.calendarEventSubj.subscribe { picked.add(it) }
        // The index 3 passed in must come back unchanged in the result intent.
        val activity = open(CalendarEventSelectView::class.java, Bundle().apply {
            putLong(CalendarEventSelectView.EXTRA_DATE_IN_MILLISECONDS, System.currentTimeMillis()); putInt("index", 3)
        }).get()
        val list = activity.findViewById<ListView>(R.id.calendar_event_list)
        // Two rows are expected: first the no-event row, then the one event the provider returns.
        until { list.adapter?.count == 2 }
        assertEquals(Run.app.getString(R.string.label_no_event), (list.adapter.getView(0, null, list) as TextView).text.toString())
        list.adapter.getView(1, null, list).performClick()
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(3, result.getIntExtra("index", -1))
        assertTrue(result.getStringExtra(CalendarEventSelectView.EXTRA_CALENDAR_EVENT_JSON)!!.contains("Client lunch"))
        assertEquals(1, picked.size)
    }
}
