/*
 * Drives the voice-device screens under Robolectric against SimulatedVoiceDevice. It covers
 * pairing from settings, firmware offers and transfers, dictated notes tied to the tracked trip,
 * unpairing, the debug log, device naming, help screens and a test widget. Before each test,
 * location permission is granted, Bluetooth is turned on and a new user is made. After each test,
 * the voice manager disconnects before the simulated devices are cleared, and the firmware folder
 * property is removed. Updates and unpairing act on the device's next connection, which reconnect
 * brings about.
 */
package com.brireto.voice

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.VoiceTestStartService
import com.brireto.VoiceTestStopService
import com.brireto.VoiceTestWidgetProvider
import com.brireto.Run
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.realm.Trip
import com.brireto.settings.NewSettingsView
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.ble.VoiceManageImpl
import com.brireto.taxbotvoice.ui.LogDetailView
import com.brireto.taxbotvoice.ui.VoiceDebugLogView
import com.brireto.taxbotvoice.ui.VoicePairInfoActivity
import com.brireto.taxbotvoice.ui.VoiceStatusBottomSheet
import com.brireto.trip.providers.CurrentTripProvider
import com.brireto.trip.service.AutoTripForegroundService
import com.brireto.utilities.FirmwareUtilsActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.voicedevice.SimulatedVoiceDevice
import java.io.File
import java.nio.file.Files
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VoiceDeviceTest {
    companion object {
        /**
         * Kept in the companion object so that each newDevice in the run gets a MAC with a
         * different last byte, and no test sees a device from another.
         */
        private var macs = 0
    }

    private val app get() = Run.app as BriretoApplication
    /**
     * The default shared preferences file (package name plus _preferences, private mode), where
     * the paired address, the device state and the debug log key are read.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName + "_preferences", 0)

    @Before
    fun phone() {
        shadowOf(Run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        BluetoothAdapter.getDefaultAdapter().enable()
        Run.newUser()
    }

    /** Stops this app's connections before the devices go, so no retry outlives the test. */
    @After
    fun forget() {
        (app.voiceManager as VoiceManageImpl).disconnect()
        SimulatedVoiceDevice.clear()
        System.clearProperty("brireto.firmware")
    }

    /** A device of its own for each test. */
    private fun newDevice() = SimulatedVoiceDevice(String.format("C0:FF:EE:00:00:%02X", ++macs))

    /**
     * Opens NewSettingsView inside ViewContainerActivity, which takes the view's class name from
     * the extra.
     */
    private fun settings(): Activity = Robolectric.buildActivity(ViewContainerActivity::class.java, Intent(app, ViewContainerActivity::class.java)
        .putExtra("ViewContainerActivity_view_name", NewSettingsView::class.java.name)).setup().get()

    /** More -> Settings -> voice device, then the scan button; returns the pair screen once the status shows. */
    private fun pair(device: SimulatedVoiceDevice, settings: Activity = settings()): Activity {
        // The device must be in range before the scan. The wait ends only when the pair screen
        // shows the device's battery level, so a level of 80 must read 80%.
        SimulatedVoiceDevice.add(device)
        settings.findViewById<View>(R.id.manageBriretoVoice).performClick()
        val pair = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        pair.findViewById<TextView>(R.id.scanButton).performClick()
        Run.until(30) { pair.findViewById<TextView>(R.id.batteryPercentage).text.toString() == "${device.batteryLevel}%" }
        return pair
    }

    private fun firmware(vararg versions: Pair<String, ByteArray>) {
        // Each version becomes a file named after it plus .bin, so fw1.3 becomes fw1.3.bin holding
        // its bytes.
        val folder = Files.createTempDirectory("firmware").toFile()
        versions.forEach { File(folder, "${it.first}.bin").writeBytes(it.second) }
        System.setProperty("brireto.firmware", folder.path)
    }

    /** A trip starts while the device is paired: the tracking service runs and AutoTripService announces it. */
    private fun startTrip(device: SimulatedVoiceDevice): CurrentTripProvider {
        // The device is paired and the pair screen left, so a connection already exists when
        // tracking starts.
        pair(device).onBackPressed()
        val trip = CurrentTripProvider(app, BriretoApplication.getConfig(app))
        trip.startTracking()
        Robolectric.buildService(AutoTripForegroundService::class.java).create()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.brireto.START_TRACKING"))
        Run.idle()
        return trip
    }

    /** The device leaves and comes back in range: the app connects again. */
    private fun reconnect(device: SimulatedVoiceDevice) {
        // Work held for the next connection, such as a firmware transfer or a bond removal, runs
        // after the device comes back this way.
        SimulatedVoiceDevice.remove(device)
        SimulatedVoiceDevice.add(device)
    }

    @Test
    fun scanPairsTheDeviceAndShowsItsStatus() {
        // The device reports fw1.2, and the app shows and stores it without the fw prefix, as 1.2.
        val device = newDevice().apply { batteryLevel = 80; firmwareVersion = "fw1.2" }
        val pair = pair(device)
        assertEquals("1.2", pair.findViewById<TextView>(R.id.firmwareVersion).text.toString())
        assertEquals(app.getString(R.string.label_true), pair.findViewById<TextView>(R.id.linkedToDevice).text.toString())
        assertTrue(device.bonded)
        assertEquals(device.mac, prefs.getString("com.brireto.DEVICE_ADDRESS", ""))
        assertTrue(prefs.getString("voice_device_state", "")!!.contains("\"firmware\":\"1.2\""))
        assertEquals(listOf(device.mac), app.voiceInventory.getVoiceDevices().map { it.macAddress })
    }

    @Test
    fun anOfferedUpdateSendsTheServersBinaryOnTheNextConnection() {
        // Of the two files only fw1.3 is newer than the device's fw1.2, so it is the one offered.
        // Its 3000 random bytes must arrive unchanged, not fw1.1's single byte.
        val binary = Random.nextBytes(3000)
        firmware("fw1.3" to binary, "fw1.1" to byteArrayOf(1))
        val device = newDevice().apply { firmwareVersion = "fw1.2" }
        val pair = pair(device) as AppCompatActivity
        Run.until { pair.supportFragmentManager.findFragmentByTag("UpdateFirmwareAlert") != null }
        assertEquals("1.3", pair.findViewById<TextView>(R.id.updateAvailable).text.toString())
        ((pair.supportFragmentManager.findFragmentByTag("UpdateFirmwareAlert") as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val voice = app.voiceManager as VoiceManageImpl
        // Accepting only marks the update as wanted and shows the progress bar; the transfer
        // itself waits for the reconnect below.
        Run.until { voice.firmwareState.updateFirmware }
        assertEquals(View.VISIBLE, pair.findViewById<View>(R.id.pairViewProgress).visibility)
        reconnect(device)
        Run.until(30) { voice.firmwareState.progress == 101 && !voice.firmwareState.updating && device.receivedFirmware != null }
        assertArrayEquals(binary, device.receivedFirmware)
        Run.idle()
        // Once the transfer is over, the progress bar is hidden again.
        assertEquals(View.GONE, pair.findViewById<View>(R.id.pairViewProgress).visibility)
    }

    @Test
    fun aDictatedNoteIsSavedAsTheTripsAudioWithItsClassification() {
        val device = newDevice()
        startTrip(device)
        val note = Random.nextBytes(2000)
        // The note is tagged business. The audio is named after the device's tracking id, and the
        // classification is stored as the enum's ordinal.
        device.record(note, SimulatedVoiceDevice.BUSINESS)
        val audio = { File(app.voiceAudioPath, "${device.trackingId}.wav") }
        // The voice id is saved on the trip first; the BLE thread writes the file just after.
        Run.until(30) { device.trackingId.isNotEmpty() && CurrentTripProvider(app, BriretoApplication.getConfig(app)).voiceId == device.trackingId
                && audio().length() == note.size.toLong() }
        val saved = CurrentTripProvider(app, BriretoApplication.getConfig(app))
        assertEquals(AudioTransferState.Classification.BUSINESS.ordinal, saved.voiceClassification)
        assertArrayEquals(note, audio().readBytes())
    }

    @Test
    fun aBusinessNoteClassifiesTheNextTripAfterAPersonalNote() {
        val device = newDevice()
        val trip = startTrip(device)
        val current = { CurrentTripProvider(app, BriretoApplication.getConfig(app)) }
        device.record(Random.nextBytes(500), SimulatedVoiceDevice.PERSONAL)
        // Waiting for tripId to be cleared shows the personal note has been handled before the
        // second trip begins.
        Run.until(30) { current().voiceClassification == AudioTransferState.Classification.PERSONAL.ordinal && (app.voiceManager as VoiceManageImpl).tripId == null }
        // Stopping and starting tracking makes a new current trip, and the broadcast announces it
        // just as startTrip does.
        trip.stopTracking()
        trip.startTracking()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.brireto.START_TRACKING"))
        Run.idle()
        reconnect(device)
        val note = Random.nextBytes(2000)
        device.record(note, SimulatedVoiceDevice.BUSINESS)
        // current() builds a new provider each time, so the check sees the second trip's voice id
        // and classification.
        Run.until(30) { current().voiceId == device.trackingId && File(app.voiceAudioPath, "${device.trackingId}.wav").length() == note.size.toLong() }
        assertEquals(AudioTransferState.Classification.BUSINESS.ordinal, current().voiceClassification)
    }

    @Test
    fun aPersonalNoteClassifiesTheTripWithoutAudio() {
        val device = newDevice()
        val trip = startTrip(device)
        // recording turning null shows the device has sent the whole note. A personal note leaves
        // the trip with no voice id and no wav file.
        device.record(Random.nextBytes(500), SimulatedVoiceDevice.PERSONAL)
        Run.until(30) { device.trackingId.isNotEmpty() && device.recording == null }
        Run.until { CurrentTripProvider(app, BriretoApplication.getConfig(app)).voiceClassification == AudioTransferState.Classification.PERSONAL.ordinal }
        assertEquals("", trip.voiceId)
        assertFalse(File(app.voiceAudioPath, "${device.trackingId}.wav").exists())
    }

    @Test
    fun firmwareUtilitiesSendAnyPickedVersion() {
        firmware("fw1.3" to Random.nextBytes(100), "fw1.1" to byteArrayOf(1, 2, 3))
        val device = newDevice()
        val settings = settings()
        pair(device, settings).onBackPressed()
        // Seven taps on the version name bring up the dialog holding the firmware utilities entry.
        repeat(7) { settings.findViewById<View>(R.id.versionName).performClick() }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.firmwareUtils).performClick()
        val utils = Robolectric.buildActivity(FirmwareUtilsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val versions = utils.findViewById<RecyclerView>(R.id.versionList)
        Run.until { versions.childCount == 2 }
        // Both files are listed, newest first, and the newest is marked (Latest).
        assertEquals("fw1.3 (Latest)", (versions.getChildAt(0) as TextView).text.toString())
        // Picking the second row sends fw1.1 even though it is older than fw1.3.
        versions.getChildAt(1).performClick()
        Run.until { utils.findViewById<TextView>(R.id.progressTitle).text.toString() == "Updating Firmware..." }
        reconnect(device)
        Run.until(30) { device.receivedFirmware?.contentEquals(byteArrayOf(1, 2, 3)) == true }
        Run.until { utils.findViewById<View>(R.id.progressLayout).visibility == View.GONE }
    }

    @Test
    fun scanningWithBluetoothOffAsksToTurnItOn() {
        // With Bluetooth off, opening the pair screen asks to turn it on and so does each scan,
        // and no device address is saved.
        BluetoothAdapter.getDefaultAdapter().disable()
        val settings = settings()
        settings.findViewById<View>(R.id.manageBriretoVoice).performClick()
        val pair = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(pair).nextStartedActivity.action)
        pair.findViewById<TextView>(R.id.scanButton).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(pair).nextStartedActivity.action)
        assertEquals("", prefs.getString("com.brireto.DEVICE_ADDRESS", ""))
    }

    @Test
    fun unpairClearsTheBondOnTheNextConnection() {
        val device = newDevice()
        val pair = pair(device) as AppCompatActivity
        // Unpairing asks first. The bond is only removed on the device at its next connection,
        // after which the RemoveBond fragment shows.
        pair.findViewById<View>(R.id.unPairVoice).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        reconnect(device)
        Run.until(30) { !device.bonded && pair.supportFragmentManager.findFragmentByTag("RemoveBond") != null }
        assertEquals(3, device.bondStatus)
        // The address is reset to an empty string rather than removed; with the key gone, the null
        // default would come back instead.
        assertEquals("", prefs.getString("com.brireto.DEVICE_ADDRESS", null))
        assertTrue(app.voiceInventory.getVoiceDevices().isEmpty())
        assertEquals(app.getString(R.string.label_false), pair.findViewById<TextView>(R.id.linkedToDevice).text.toString())
    }

    @Test
    fun theDebugLogListsTripsAndOpensTheirMessages() {
        // Both messages belong to trip 42, so the log shows one row for the trip and its detail
        // lists two messages.
        val trip = Trip().apply { id = 42; description = "Client visit" }
        app.voiceDebugLog.addToLog(trip, "Sync push to server")
        app.voiceDebugLog.addToLog(trip, "UPDATED ADDRESSES")
        val logs = Robolectric.buildActivity(ViewContainerActivity::class.java, Intent(app, ViewContainerActivity::class.java)
            .putExtra("ViewContainerActivity_view_name", VoiceDebugLogView::class.java.name)).setup().get()
        val list = logs.findViewById<RecyclerView>(R.id.logList)
        assertEquals(1, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()
        val detail = Robolectric.buildActivity(ViewContainerActivity::class.java, shadowOf(logs).nextStartedActivity).setup().get()
        assertEquals("Trip: 42", detail.findViewById<TextView>(R.id.logHeader).text.toString())
        assertEquals("Current Description Client visit", detail.findViewById<TextView>(R.id.logSubHeader).text.toString())
        assertEquals(2, detail.findViewById<RecyclerView>(R.id.messageList).adapter!!.itemCount)
        // Clearing, once confirmed, empties the list and removes the VOICE_DEBUG key from
        // preferences.
        logs.findViewById<View>(R.id.clearButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Run.idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertFalse(prefs.contains("com.brireto.VOICE_DEBUG"))
    }

    @Test
    fun theDeviceListNamesAndSelectsADevice() {
        val device = newDevice()
        val pair = pair(device)
        pair.findViewById<View>(R.id.voiceDevices).performClick()
        val list = Robolectric.buildActivity(BriretoVGActivity::class.java, shadowOf(pair).nextStartedActivity).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.deviceList)
        Run.until { rows.childCount == 1 }
        // The row's edit button and editNameIcon save the typed name, and the inventory then holds
        // it under the device's MAC.
        rows.getChildAt(0).findViewById<View>(R.id.edit).performClick()
        list.findViewById<EditText>(R.id.editName).setText("Car unit")
        list.findViewById<View>(R.id.editNameIcon).performClick()
        Run.until { (rows.getChildAt(0)?.findViewById<TextView>(R.id.deviceName))?.text.toString() == "Car unit" }
        assertEquals("Car unit", app.voiceInventory.getDevice(device.mac)!!.name)
        // Tapping the name makes that device current and closes the list.
        rows.getChildAt(0).findViewById<View>(R.id.deviceName).performClick()
        assertTrue(list.isFinishing)
        assertEquals(device.mac, app.voiceManager.currentDevice())

        // Scanning again finds the device and keeps the name it was given.
        val linked = pair.findViewById<TextView>(R.id.linkedToDevice)
        pair.findViewById<TextView>(R.id.scanButton).performClick()
        // The link label first drops to false as the scan starts, then returns to true when the
        // device is found again.
        Run.until { linked.text.toString() == app.getString(R.string.label_false) }
        Run.until { linked.text.toString() == app.getString(R.string.label_true) }
        assertEquals("Car unit", app.voiceInventory.getDevice(device.mac)!!.name)
    }

    @Test
    fun thePairScreenOpensItsHelpAndTheStatusSheetShowsTheDevice() {
        val settings = settings() as AppCompatActivity
        val pair = pair(newDevice().apply { batteryLevel = 60 }, settings)
        pair.findViewById<View>(R.id.infoAction).performClick()
        val info = shadowOf(pair).nextStartedActivity
        assertEquals(VoicePairInfoActivity::class.java.name, info.component!!.className)
        Robolectric.buildActivity(VoicePairInfoActivity::class.java, info).setup()
        // Each help button starts a BriretoVGActivity, and the only check is that its content view
        // got children.
        for (id in listOf(R.id.setupInstructions, R.id.contactSupport, R.id.tutorials)) {
            pair.findViewById<View>(id).performClick()
            val help = Robolectric.buildActivity(BriretoVGActivity::class.java, shadowOf(pair).nextStartedActivity).setup().get()
            assertTrue(help.findViewById<android.view.ViewGroup>(android.R.id.content).childCount > 0)
        }
        pair.onBackPressed()
        val sheet = VoiceStatusBottomSheet()
        sheet.show(settings.supportFragmentManager, "status")
        // The device keeps its default firmware, which the status sheet shows as 1.2.
        Run.until { sheet.view?.findViewById<TextView>(R.id.firmwareVersion)?.text.toString() == "1.2" }
        assertEquals("60%", sheet.requireView().findViewById<TextView>(R.id.batteryPercentage).text.toString())
    }

    @Test
    fun theTestWidgetStartsAndStopsAVoiceTest() {
        val device = newDevice()
        pair(device).onBackPressed()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget returns an id, and getViewFor gives the widget's inflated view, whose
        // buttons can then be clicked.
        val widget = widgets.getViewFor(widgets.createWidget(VoiceTestWidgetProvider::class.java, R.layout.test_widget))
        widget.findViewById<View>(R.id.voiceStartTest).performClick()
        // Clicking the widget only queues the start service, so the service is built from that
        // intent and started with start id 1 to run its command.
        Robolectric.buildService(VoiceTestStartService::class.java, shadowOf(Run.app).nextStartedService).create().startCommand(0, 1)
        device.record(Random.nextBytes(700))
        Run.until(30) { device.trackingId.isNotEmpty() && device.recording == null }
        // The tracking id of a note recorded this way is a count of seconds since the epoch, so it
        // cannot exceed the current time divided by 1000.
        assertTrue(device.trackingId.toLong() <= System.currentTimeMillis() / 1000)
        widget.findViewById<View>(R.id.voiceStopTest).performClick()
        Robolectric.buildService(VoiceTestStopService::class.java, shadowOf(Run.app).nextStartedService).create().startCommand(0, 1)
        // Stopping the test clears the voice manager's trip id.
        assertEquals(null, (app.voiceManager as VoiceManageImpl).tripId)
    }
}
