/*
 * Drives the trip screens under Robolectric against a live server whose base URL comes from the
 * brireto.server system property. Each test seeds data the way another client would, posting JSON
 * signed with the current user's token. It then runs the sync service to its end so the phone's
 * Realm store matches, opens the Trips tab, and acts on views found by id or by text. Results are
 * checked both on screen and by reading the server back. Every activity a test builds goes into
 * opened, and the @After hook pauses, stops and destroys them newest first.
 */
package com.brireto.trips

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.TabbedViewContainerActivity
import com.brireto.baseui.TopTabContainedView
import com.brireto.dataproviders.localstorage.FavoriteLocationRealmStorage
import com.brireto.library.LatLngList
import com.brireto.realm.FavoriteLocation
import com.brireto.realm.TripUnclassified
import com.brireto.realm.User
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.trip.AutoTripClassificationView
import com.brireto.trip.FavoriteLocationsView
import com.brireto.trip.TripsListView
import com.brireto.trip.adapter.AutoTripAdapter
import com.brireto.trip.adapter.FavoriteLocationAdapter
import com.brireto.ui.AddTripSheet
import com.brireto.ui.CardButton
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TripsTest {

    @Test
    fun theListShowsTheSyncedTripsAndDeletesOne() {
        // Run.newUser gives each test its own current user, whose token every server call below
        // carries.
        Run.newUser()
        // Trips are posted oldest first and the list shows them newest first, so row 1 is the
        // second post and row 2 the first.
        post("rest/web/trip", trip("2026-03-02T10:00:00", 12.5, "Home", "Office"))
        val kept = post("rest/web/trip", trip("2026-03-05T09:00:00", 7.0, "Office", "Client")).get("id").asLong
        sync()
        val list = tripsTab(classified = true) as TripsListView
        val rows = rows(list.findViewById(R.id.list))
        // Row 0 is the month header, and its total is the sum of both trips: 12.5 + 7.0 = 19.5
        // miles.
        assertEquals(listOf("Mar 2026", "19.5 Miles"), texts(rows[0]).take(2))
        assertTrue(texts(rows[1]).contains("Office to Client"))
        assertTrue(texts(rows[2]).contains("Home to Office"))

        // While a sync is running, a long press only shows the wait_for_sync toast and opens no
        // delete dialog. The flag is cleared straight after, so the next long press goes through.
        BriretoBackgroundSyncService.sSyncing = true
        rows[2].performLongClick()
        BriretoBackgroundSyncService.sSyncing = false
        assertEquals(Run.app.getString(R.string.wait_for_sync), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        // Confirming deletes the older trip. The list then holds the header and one row, and the
        // server keeps only the trip whose id was saved as kept.
        rows[2].performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
        Run.until { rows(list.findViewById(R.id.list)).size == 2 }
        assertEquals(listOf(kept), serverList("rest/web/trip").map { it.asJsonObject.get("id").asLong })
    }

    @Test
    fun aManualMileageTripTakesItsDistanceFromTheRoute() {
        Run.newUser()
        sync()
        val tab = tripsTab(classified = true)
        // The add button belongs to the hosting activity, not the tab view, and the bottom sheet
        // tagged AddTripOptions only exists after the looper has run.
        val activity = tab.context as FragmentActivity
        (tab.context as Activity).findViewById<View>(R.id.add).performClick()
        Run.idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("AddTripOptions") as AddTripSheet
        viewWithText(sheet.requireView(), "Enter mileage manually").performClick()
        // Choosing manual mileage starts the trip form, which open builds from the started intent.
        val form = open(activity)

        // The two addresses are typed as coordinates 0.1 degrees of latitude apart, about 6.9
        // miles. The edit icon then has the form work out the distance from that route.
        form.findViewById<TextView>(R.id.startAddress).text = "40.0, -75.0"
        form.findViewById<TextView>(R.id.endAddress).text = "40.1, -75.0"
        form.findViewById<View>(R.id.edit_manual_mileage_icon).performClick()
        val distance = form.findViewById<EditText>(R.id.tripDistanceInput)
        Run.until { distance.text.startsWith("6.9") }
        // Round trip doubles the routed distance from 6.9 to 13.8, and the field shows it with the
        // mi suffix.
        form.findViewById<View>(R.id.round_trip_button).performClick()
        assertEquals("13.8mi", distance.text.toString())
        form.findViewById<CardButton>(R.id.saveButton).button.performClick()
        // The form closes on the app's answer from the server.
        Run.until { form.isFinishing }
        // The server copy keeps the doubled distance, the round-trip flag and the start address
        // exactly as typed.
        val saved = serverList("rest/web/trip").single().asJsonObject
        assertEquals(13.8, saved.get("distance").asDouble, 0.001)
        assertTrue(saved.get("roundtrip").asBoolean)
        assertEquals("40.0, -75.0", saved.get("starting_address").asString)
    }

    @Test
    fun unclassifiedTripsAreSavedAsBusinessAndAsPersonal() {
        Run.newUser()
        // unclassified() also uses the purpose as the start address, which is how card finds each
        // trip by its text.
        post("rest/web/unclassified/trip", unclassified("2026-03-02T10:00:00", "Visit", LatLng(40.0, -75.0), LatLng(40.1, -75.0)))
        post("rest/web/unclassified/trip", unclassified("2026-03-02T12:00:00", "Lunch", LatLng(41.0, -75.0), LatLng(41.1, -75.0)))
        sync()
        val view = tripsTab(classified = false) as AutoTripClassificationView
        // Business saves the trip with personal false; personal saves it with personal true.
        card(view, "Visit").findViewById<View>(R.id.business_button).performClick()
        card(view, "Lunch").findViewById<View>(R.id.personal_button).performClick()
        // Each unclassified trip leaves the phone once the server has its classified copy.
        Run.until { unclassifiedOnPhone() == 0L }
        assertEquals(0, serverList("rest/web/unclassified/trip").size())
        // Trips are keyed by description, so the check does not depend on the order the server
        // lists them in.
        val trips = serverList("rest/web/trip").map { it.asJsonObject }.associateBy { it.get("description").asString }
        assertEquals(setOf("Visit", "Lunch"), trips.keys)
        assertEquals(false, trips["Visit"]!!.get("personal").asBoolean)
        assertEquals(true, trips["Lunch"]!!.get("personal").asBoolean)
    }

    @Test
    fun aTripWithoutPurposeIsClassifiedInTheFullForm() {
        Run.newUser()
        // With an empty purpose the trip goes through the full form: the test asks the adapter to
        // edit item 0, which starts that form.
        post("rest/web/unclassified/trip", unclassified("2026-03-02T10:00:00", "", LatLng(40.0, -75.0), LatLng(40.1, -75.0)))
        sync()
        val view = tripsTab(classified = false) as AutoTripClassificationView
        val adapter = view.findViewById<RecyclerView>(R.id.auto_trip_list).adapter as AutoTripAdapter
        adapter.requestEdit(adapter.getItem(0)!!)
        val form = open(view.context as Activity)
        // The form's window is laid out so that business_button is measured and can take the
        // click.
        layout(form.window.decorView)
        form.findViewById<View>(R.id.business_button).performClick()
        Run.until { form.isFinishing }
        // The form returns RESULT_OK with the adapter position of the edited trip, here 0, in the
        // index extra.
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertEquals(0, shadowOf(form).resultIntent.getIntExtra("index", -1))
        // The form closes on the saved trip; the unclassified one leaves the phone once the server has deleted it.
        Run.until { unclassifiedOnPhone() == 0L }
        assertEquals(false, serverList("rest/web/trip")[0].asJsonObject.get("personal").asBoolean)
        assertEquals(0, serverList("rest/web/unclassified/trip").size())
    }

    /** Ticks an "Out" trip and a "Back" trip (from [start] to [end]) for merging and confirms. */
    private fun mergeOutAnd(start: LatLng, end: LatLng) {
        Run.newUser()
        // Out always runs from 40.0 to 40.1 at -75.0. Whether Back may join it depends on how far
        // Back's start lies from that end.
        post("rest/web/unclassified/trip", unclassified("2026-03-02T10:00:00", "Out", LatLng(40.0, -75.0), LatLng(40.1, -75.0)))
        post("rest/web/unclassified/trip", unclassified("2026-03-02T11:00:00", "Back", start, end))
        sync()
        val view = tripsTab(classified = false) as AutoTripClassificationView
        // Ticking the second trip's merge box brings up the confirm dialog that the last step
        // accepts.
        card(view, "Out").findViewById<View>(R.id.auto_trip_merge_checkbox).performClick()
        card(view, "Back").findViewById<View>(R.id.auto_trip_merge_checkbox).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
    }

    @Test
    fun twoUnclassifiedTripsMergeIntoOne() {
        mergeOutAnd(LatLng(40.1, -75.0), LatLng(40.2, -75.0))
        // The two trips leave the phone once the server holds the merged one.
        Run.until { unclassifiedOnPhone() == 1L }
        val merged = serverList("rest/web/unclassified/trip").single().asJsonObject
        // The merged trip keeps Out's start address and adds both 6.9 mile legs to get 13.8. It
        // ends on Back's last GPS point.
        assertEquals("Out", merged.get("starting_address").asString)
        assertEquals(13.8, merged.get("distance").asDouble, 0.01)
        assertEquals(LatLng(40.2, -75.0), LatLngList(merged.get("gps_points").asString).last())
    }

    @Test
    fun tripsTooFarApartAreNotMerged() {
        // Back starts 0.9 degrees of latitude, roughly 62 miles, from where Out ends. The merge is
        // refused with a toast, and both trips stay on the server.
        mergeOutAnd(LatLng(41.0, -75.0), LatLng(41.1, -75.0))
        assertEquals("Could not merge trips because they are too far apart.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, serverList("rest/web/unclassified/trip").size())
    }

    @Test
    fun aFrequentPlaceIsSavedAsFavouriteAndPickedIntoTheForm() {
        Run.newUser()
        // The synced trip starting at Home is what supplies the frequent place labelled Home in
        // the picker opened below.
        post("rest/web/unclassified/trip", unclassified("2026-03-02T10:00:00", "Home", LatLng(40.0, -75.0), LatLng(40.1, -75.0)))
        sync()
        val tab = tripsTab(classified = true)
        (tab.context as Activity).findViewById<View>(R.id.add).performClick()
        Run.idle()
        val sheet = (tab.context as FragmentActivity).supportFragmentManager.findFragmentByTag("AddTripOptions") as AddTripSheet
        viewWithText(sheet.requireView(), "Enter mileage manually").performClick()
        val form = open(tab.context as Activity)

        // favorite_location_address_start opens the place picker from the form, and open builds it
        // from the form's started intent.
        form.findViewById<View>(R.id.favorite_location_address_start).performClick()
        val places = open(form)
        // The edit button sits in the same row as the place's label, so it is found through the
        // label's parent.
        viewWithText(places.window.decorView, "Home").let { (it.parent as View).findViewById<View>(R.id.favorite_edit).performClick() }
        val edit = open(places)
        // favorite_form_name is a container, so the name goes into the first EditText found inside
        // it.
        viewOfType<EditText>(edit.findViewById(R.id.favorite_form_name)).setText("Depot")
        edit.findViewById<View>(R.id.save_block_save).performClick()
        Run.until { edit.isFinishing }
        assertEquals("Depot", serverList("rest/web/trip/favorite-place")[0].asJsonObject.get("name").asString)

        // secondOption switches the picker to the saved favourites, which must reload before Depot
        // appears.
        places.findViewById<View>(R.id.secondOption).performClick()
        // The selected bar lies under its label, not over it.
        assertTrue(places.findViewById<View>(R.id.selected_card_view).z <= (places.findViewById<View>(R.id.secondOption).parent as View).z)
        Run.until { layout(places.window.decorView); texts(places.window.decorView).contains("Depot") }
        // Picking Depot closes the picker and fills the start with the place's address, Home, not
        // with its new name.
        viewWithText(places.window.decorView, "Depot").performClick()
        assertTrue(places.isFinishing)
        assertEquals("Home", form.findViewById<TextView>(R.id.startAddress).text.toString())
    }

    @Test
    fun theFrequentPlacesListKeepsToTheFiveMostFrequent() {
        Run.newUser()
        // Places are written straight to Realm with counts 1 to 6, so the list has to drop one to
        // keep five by count.
        val storage = FavoriteLocationRealmStorage(BriretoApplication.getRealm(Run.app))
        val place = { n: Int -> storage.createOrUpdate(FavoriteLocation().apply { address = "Stop $n"; count = n.toLong(); latitude = 40.0 + n; longitude = -75.0 }) }
        (1..6).forEach { place(it) }
        val places = com.brireto.open(FavoriteLocationsView::class.java).also { opened += it }.get()
        val list = places.findViewById<RecyclerView>(R.id.favorite_items)
        assertEquals(5, list.adapter!!.itemCount)
        // A place with count 7 is added while the screen is open. It goes to the top and the
        // count-2 place drops out, leaving counts 7 down to 3.
        place(7)
        Run.until { layout(list); texts(list).contains("Stop 7") }
        assertEquals(listOf("Stop 7", "Stop 6", "Stop 5", "Stop 4", "Stop 3"), (list.adapter as FavoriteLocationAdapter).list.map { it.address })
    }

    // ------------------------------------------------------------ helpers

    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Closes the screens a test opened, as leaving them would. */
    @After
    fun close() = opened.reversed().forEach { it.pause().stop().destroy() }

    private val http = OkHttpClient()

    /**
     * Counts the unclassified trips still in the phone's Realm; use closes the Realm instance
     * after the count.
     */
    private fun unclassifiedOnPhone() = BriretoApplication.getRealm(Run.app).use { it.where(TripUnclassified::class.java).count() }

    private fun token() = BriretoApplication.getRealm(Run.app).use { User.tokenString(User.getCurrent(it)) }

    /**
     * Signs each request with the current user's token and returns the whole body as text, closing
     * the response.
     */
    private fun call(request: Request.Builder): String {
        val request = request.header("Authorization", token()).build()
        return http.newCall(request).execute().use { it.body()!!.string() }
    }

    /** What another client (the web app) would send the server. */
    private fun post(path: String, body: JsonObject) = JsonParser().parse(call(Request.Builder()
            .url(System.getProperty("brireto.server") + path)
            .post(RequestBody.create(MediaType.parse("application/json"), body.toString())))).asJsonObject

    /**
     * List endpoints answer either with a bare array or with an object whose results field holds
     * the array; both cases come back as the array.
     */
    private fun serverList(path: String): JsonArray {
        val o = JsonParser().parse(call(Request.Builder().url(System.getProperty("brireto.server") + path)))
        return if (o.isJsonArray) o.asJsonArray else o.asJsonObject.getAsJsonArray("results")
    }

    private fun trip(date: String, distance: Double, from: String, to: String) = JsonObject().apply {
        addProperty("date", date)
        addProperty("distance", distance)
        addProperty("starting_address", from)
        addProperty("ending_address", to)
        addProperty("description", "Work")
        addProperty("personal", false)
    }

    /**
     * Every unclassified trip claims 6.9 miles and a two-point GPS track from start to end, and
     * its description and start address are both the purpose.
     */
    private fun unclassified(created: String, purpose: String, from: LatLng, to: LatLng) = JsonObject().apply {
        addProperty("created", created)
        addProperty("description", purpose)
        addProperty("distance", 6.9)
        addProperty("starting_address", purpose)
        addProperty("ending_address", "Work")
        addProperty("gps_points", LatLngList().apply { add(from); add(to) }.toCompressedString())
    }

    /** The sync the first-sync screen starts, run to its end. */
    private fun sync() {
        // handleIntent runs the service's work on the test thread, so the sync has finished when
        // it returns. The idle then runs what it posted to the main looper.
        Robolectric.buildIntentService(BriretoBackgroundSyncService::class.java,
                Intent().putExtra(BriretoBackgroundSyncService.STARTED_BY_USER, true)).create().handleIntent().destroy()
        Run.idle()
    }

    /** The tabs, on the Trips tab, showing the classified or unclassified trips. */
    private fun tripsTab(classified: Boolean): View {
        // The tab bar is tapped to reach Trips. Its view holds top tabs: the default tab shows
        // unclassified trips and secondOption shows the classified ones.
        val activity = Robolectric.buildActivity(TabbedViewContainerActivity::class.java).setup().also { opened += it }.get()
        activity.findViewById<View>(R.id.tabs_trips).performClick()
        Run.idle()
        val tab = activity.containedView as TopTabContainedView
        if (classified) tab.findViewById<View>(R.id.secondOption).performClick()
        Run.idle()
        return tab.containedView as View
    }

    /** The activity [from] started last, built and resumed. */
    private fun open(from: Activity): Activity {
        // Takes the next intent started from that activity and builds the activity its component
        // names, with that intent, through setup.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { opened += it }.get()
        Run.idle()
        return activity
    }

    /**
     * Measures and lays out at 1080 by 20000 pixels, tall enough that list and recycler views
     * create children for every item the tests look for.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 20000)
    }

    /**
     * Builds each row fresh from the adapter rather than reading laid-out children, so the rows
     * exist without a layout pass.
     */
    private fun rows(list: ListView): List<View> = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    /**
     * Returns the first laid-out card whose text contains the purpose anywhere, so a purpose that
     * appears inside another card's text can match that card.
     */
    private fun card(view: AutoTripClassificationView, purpose: String): View {
        val list = view.findViewById<RecyclerView>(R.id.auto_trip_list)
        layout(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { v -> texts(v).any { it.contains(purpose) } }
    }

    private fun all(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /**
     * all walks the tree depth first with the root included, so the texts come in child order.
     */
    private fun texts(view: View) = all(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Matches the whole text exactly, and first throws if no view has it.
     */
    private fun viewWithText(root: View, text: String): View {
        layout(root)
        return all(root).first { it is TextView && it.text.toString() == text }
    }

    private inline fun <reified T : View> viewOfType(root: View): T = all(root).filterIsInstance<T>().first()
}
