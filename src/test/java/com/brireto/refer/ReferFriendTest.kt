/*
 * Robolectric tests for the referral flow: the terms screen that asks for the contacts permission,
 * importing the phone's contacts into Realm through the service the refer screen starts, searching
 * the imported list, and sending an invite by SMS. A small content provider under the contacts
 * authority serves fixed rows, one per phone number or email, and the import has to merge them by
 * contact id. referScreen keeps the order the flow needs: new user, provider, permission, open the
 * screen, run the started service by hand, then wait for the store and the referral link.
 */
package com.brireto.refer

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.open
import com.brireto.application.BriretoApplication
import com.brireto.baseui.ViewContainerActivity
import com.brireto.realm.Contact
import com.brireto.referfriend.ContactService
import com.brireto.referfriend.ReferFriendView
import com.brireto.referfriend.ReferTermsConditionsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReferFriendTest {

    /** The phone's contacts: one row per phone number or email, as the contacts provider keeps them. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the selection args are honoured: a row is returned when no args are given or when
         * its MIME type is among them. The selection text and sort order are ignored.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply {
                    // Each returned row holds just the requested columns, in the requested order,
                    // each found by name in columns; index 2 is the MIME type column.
                    rows.filter { args == null || it[2] in args }.forEach { row -> addRow(projection!!.map { row[columns.indexOf(it)] }) }
                }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * The order here sets the index order of every fixture row below.
             */
            val columns = listOf(Data.CONTACT_ID, Phone.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Phone.PHOTO_THUMBNAIL_URI)
            /**
             * Contact 7001 has a phone row and an email row, 7002 only an email and 7003 only a
             * phone, so the import test can check each mix.
             */
            val rows = listOf(
                    arrayOf("7001", "Joanne Pike", Phone.CONTENT_ITEM_TYPE, "555-0101", null),
                    arrayOf("7001", "Joanne Pike", Email.CONTENT_ITEM_TYPE, "jo@example.com", null),
                    arrayOf("7002", "Mark Stone", Email.CONTENT_ITEM_TYPE, "mark@example.com", null),
                    arrayOf("7003", "Ann Lee", Phone.CONTENT_ITEM_TYPE, "555-0303", null))
        }
    }

    /**
     * Returns a detached copy of the contact with that id, or null while none is stored, which
     * lets until poll it.
     */
    private fun stored(id: Long): Contact? = BriretoApplication.getRealm(Run.app).use { r ->
        r.where(Contact::class.java).equalTo("id", id).findFirst()?.let { r.copyFromRealm(it) }
    }

    /** The refer screen with the phone's contacts imported through the service the screen starts. */
    private fun referScreen(): ActivityController<ViewContainerActivity> {
        Run.newUser()
        // The provider and the permission must be in place before the screen opens, because the
        // import runs in the service the screen starts.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        shadowOf(Run.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = open(ReferFriendView::class.java)
        val service = shadowOf(Run.app).nextStartedService
        assertEquals(ContactService::class.java.name, service.component!!.className)
        // Robolectric does not run started services on its own, so the service is built from the
        // captured intent and handled here on the test thread.
        Robolectric.buildIntentService(ContactService::class.java, service).create().handleIntent()
        Run.until { stored(7003) != null && screen.get().findViewById<TextView>(R.id.text_refer_link).text.isNotEmpty() }
        return screen
    }

    private fun names(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.contacts_list)
        // Measuring and laying out makes the RecyclerView create its rows; only rows that fit in
        // 1000 by 3000 are read.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_contact_name).text.toString() }
    }

    @Test
    fun theGateRefusesWithoutThePermissionAndAcceptsWithIt() {
        val activity = open(ReferTermsConditionsView::class.java).get()
        activity.findViewById<View>(R.id.button_accept).performClick()
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A denied answer must keep the screen open and leave the accepted flag unset in default
        // shared preferences. A granted answer finishes the screen with RESULT_OK and sets the
        // flag.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(activity.isFinishing)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("com.brireto.REFER_TERMS_CONDITIONS", false))
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("com.brireto.REFER_TERMS_CONDITIONS", false))
    }

    @Test
    fun contactsAreImportedWithTheirOwnPhoneAndEmailAndSearched() {
        val activity = referScreen().get()
        stored(7001)!!.let { assertEquals("555-0101", it.phoneNumber); assertEquals("jo@example.com", it.email) }
        stored(7002)!!.let { assertEquals(null, it.phoneNumber); assertEquals("mark@example.com", it.email) }
        stored(7003)!!.let { assertEquals("555-0303", it.phoneNumber); assertEquals(null, it.email) }
        // The capitalised query must match both names that contain those letters in any case, and
        // the assertion expects them in that order.
        activity.findViewById<SearchView>(R.id.refer_friend_search).setQuery("ANN", false)
        Run.until { names(activity) == listOf("Ann Lee", "Joanne Pike") }
    }

    @Test
    fun anInviteMarksTheContactAndOpensTheChosenAppAfterAPauseAndResume() {
        // The screen is paused and resumed before the invite, and the invite must still work
        // afterwards.
        val screen = referScreen().pause().resume()
        val activity = screen.get()
        // A messaging activity that accepts ACTION_SENDTO with the sms scheme is registered, so
        // the phone offers an SMS target.
        val smsApp = ComponentName("sms.app", "sms.app.Send")
        shadowOf(Run.app.packageManager).apply {
            addActivityIfNotPresent(smsApp)
            addIntentFilterForActivity(smsApp, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("sms") })
        }
        activity.findViewById<SearchView>(R.id.refer_friend_search).setQuery("joanne", false)
        Run.until { names(activity) == listOf("Joanne Pike") }
        // Invite opens a dialog of apps and the item at position 1 is picked. The test then
        // expects an SMS intent to the contact's stored phone number.
        activity.findViewById<RecyclerView>(R.id.contacts_list).getChildAt(0).findViewById<View>(R.id.item_contact_invite).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("sms:555-0101"), sms.data)
        // The message body must carry a referral link, and the contact must be marked as invited
        // in the store.
        assertTrue(sms.getStringExtra("sms_body")!!.contains("/referral/"))
        assertTrue(stored(7001)!!.isInvited)
    }
}
