/*
 * Drives the business form, the business list and VehicleDataManager against a Realm opened for
 * each test, checking what each one refuses and what it writes. Every test first calls
 * Run.newUser(). It then either types into a screen built by open() or seeds rows in a transaction
 * before acting. Results are read back through businessNamed() or from the latest toast.
 */
package com.brireto.storage

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.ViewContainerActivity
import com.brireto.datamanagers.ActionListener
import com.brireto.datamanagers.VehicleDataManager
import com.brireto.realm.Business
import com.brireto.realm.Expense
import com.brireto.realm.Trip
import com.brireto.realm.Variables
import com.brireto.realm.Vehicle
import com.brireto.settings.BusinessFormView
import com.brireto.settings.BusinessesView
import com.brireto.ui.EntryTextView
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Saving and deleting businesses and vehicles through their screens and data managers. */
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private lateinit var realm: Realm

    @Before
    fun openRealm() {
        realm = BriretoApplication.getRealm(Run.app)
    }

    @After
    fun closeRealm() = realm.close()

    /**
     * Builds ViewContainerActivity showing the given view, named by its class name under
     * KEY_VIEW_NAME, with each pair added as a Long extra; setup() runs create, start and resume
     * so views can be found and clicked.
     */
    private fun open(view: Class<*>, vararg extras: Pair<String, Long>): ViewContainerActivity {
        val intent = Intent(Run.app, ViewContainerActivity::class.java).putExtra(ViewContainerActivity.KEY_VIEW_NAME, view.name)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(ViewContainerActivity::class.java, intent).setup().get()
    }

    /**
     * Null when no toast has been shown yet in this test.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * First business with exactly this name, or null; Realm's equalTo is case-sensitive, so spaces
     * and case must match.
     */
    private fun businessNamed(name: String) = realm.where(Business::class.java).equalTo("name", name).findFirst()

    @Test
    fun theBusinessFormRefusesEmptyAndTakenNamesAndSavesANewOne() {
        Run.newUser()
        val form = open(BusinessFormView::class.java)
        val name = form.findViewById<EntryTextView>(R.id.business_form_name)
        fun save(text: String) {
            name.setText(text)
            form.findViewById<View>(R.id.save_block_save).performClick()
        }

        // Two spaces must count as empty, so the form has to trim before it checks.
        save("  ")
        assertEquals(Run.app.getString(R.string.validation_name_empty), toast())
        // The new user already holds a business with this name (StorageTest reads it back as the
        // default), so it must be refused as taken.
        save("My Business")
        assertEquals(Run.app.getString(R.string.validation_name_taken), toast())
        save("Consulting")
        // The row appears after the click, so the test waits for it before checking its id.
        Run.until { businessNamed("Consulting") != null }
        assertTrue(businessNamed("Consulting")!!.id > 0)
        assertTrue(form.isFinishing)
    }

    @Test
    fun theBusinessListKeepsABusinessInUseAndDeletesAnUnusedOne() {
        Run.newUser()
        // Bakery has a positive id and is linked from an expense, so it is in use; Unused has a
        // negative id and nothing points to it.
        realm.executeTransaction {
            val bakery = it.copyToRealmOrUpdate(Business().apply { id = 9001; name = "Bakery" })
            it.copyToRealmOrUpdate(Business().apply { id = -3; name = "Unused" })
            it.copyToRealmOrUpdate(Expense().apply { id = 9002; description = "Flour"; business_obj = bakery })
        }
        val list = open(BusinessesView::class.java).findViewById<ListView>(R.id.list)
        // Rows are built straight from the adapter and matched on their text, so the lookup works
        // whichever rows the ListView has laid out; the long press opens a confirm dialog whose OK
        // is pressed, then pending work runs.
        fun longPress(business: String) {
            val adapter = list.adapter
            val row = (0 until adapter.count).map { adapter.getView(it, null, list) }
                    .first { it.findViewById<TextView>(R.id.text)?.text == business }
            row.performLongClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
            Run.idle()
        }
        // Names of the adapter's Business items, showing whether the list dropped a deleted row.
        fun listed() = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as? Business)?.name }

        // Refused: the usage message appears and the row stays both in Realm and in the list.
        longPress("Bakery")
        assertEquals(Run.app.getString(R.string.businesses_cantdelete_usage), toast())
        assertNotNull(businessNamed("Bakery"))
        assertTrue("Bakery" in listed())

        longPress("Unused")
        assertNull(businessNamed("Unused"))
        assertTrue("Unused" !in listed())
    }

    @Test
    fun aVehicleInUseOrTheDefaultVehicleIsNotDeleted() {
        Run.newUser()
        // Van is used by a trip and Bike by nothing; both have local negative ids.
        realm.executeTransaction {
            val van = it.copyToRealmOrUpdate(Vehicle().apply { id = -5; name = "Van" })
            it.copyToRealmOrUpdate(Vehicle().apply { id = -7; name = "Bike" })
            it.copyToRealmOrUpdate(Trip().apply { id = -6; distance = 3.0; vehicle_obj = van })
        }
        val manager = VehicleDataManager(Run.app, realm)
        // Turns the callback into one number: 0 on success, the error's string id on failure, and
        // -1 if neither callback ran before delete() returned, so these checks need the manager to
        // answer synchronously.
        fun delete(id: Long): Int {
            var result = -1
            manager.delete(id, object : ActionListener<Void> {
                override fun onSuccess(nothing: Void?) { result = 0 }
                override fun onError(errMsg: String, errId: Int) { result = errId }
            })
            return result
        }

        assertEquals(R.string.delete_fail_generic, delete(-5))
        // The id is read from the live Variables so it matches whatever vehicle the new user was
        // given as default.
        assertEquals(R.string.validation_vehicle_delete_default, delete(Variables.getLive(realm).default_vehicle.id))
        assertEquals(0, delete(-7))
        assertNull(manager.getFromId(-7))
    }
}
