/*
 * Renders the pairing screen for a voice device and relays its buttons to a VoicePairPresenter
 * built in init, which answers through the View callbacks. Most callbacks wrap their work in
 * runOnUi so view changes happen on the Activity's UI thread. Connecting, un-pairing, firmware
 * progress and BLE issues all show or hide the same pairViewProgress overlay, so the last caller
 * decides what is visible. Lifecycle order matters: onStart asks for the current device and
 * registers the bond-state receiver, onStop and onDestroy unregister it, and both onDestroy and
 * onBackPressed call presenter.cleanUp. BLE readiness arrives through processBleState, which opens
 * the matching system prompt.
 */
package com.brireto.taxbotvoice.ui

import com.brireto.R
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.beltemex.butterfly.views.setTextResource
import com.polidea.rxandroidble2.RxBleClient
import com.brireto.application.getBriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.extensions.dialogAlert
import com.brireto.library.BriretoCrashLogger
import com.brireto.login.VoiceTutorialsVG
import com.brireto.misc.Request
import com.brireto.more.SupportInformationVG
import com.brireto.realm.User
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.VoicePairInfoVG
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.VoiceError
import com.brireto.ui.recyclerview.VoiceScanStatusIcon
import com.brireto.utilities.AlertDialogFragment
import com.brireto.utilities.FirmwareUtilsActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Rebuilt on every read because it is a getter. renderDeviceState takes the first pair whose range
 * holds the battery value, so order settles overlaps: 50 is in both 50..74 and 35..50 and maps to
 * battery_50. A value outside 0..100, such as 101 or -1, matches nothing and makes first() throw.
 */
val batteryMapping get() = listOf(
            Pair(R.drawable.battery_full, 90..100),
            Pair(R.drawable.battery_80, 75..89),
            Pair(R.drawable.battery_50, 50..74),
            Pair(R.drawable.battery_35, 35..50),
            Pair(R.drawable.battery_20, 16..34),
            Pair(R.drawable.battery_5, 5..15),
            Pair(R.drawable.battery_dead, 0..4)
        )

class BriretoVoicePairView(
    context: Context,
    container: ViewContainer,
    arguments: Bundle
) : BaseContainedView(context, container, arguments), BriretoVoicePair.View {

    // Set once the firmware-update alert has been created; after that showUpdateFirmwareDialog
    // returns at once, so the alert appears at most once per instance unless the flag is reset
    // from outside.
    var alertShown: Boolean = false

    private var bluetoothDenied = false

    // Shared guard for the unsupported-device and location-rationale dialogs, so a repeated BLE
    // state cannot stack a second dialog; each dialog's dismiss listener sets it back to false.
    private var dialogShowing = false

    private val locationPermission: String = "android.permission.ACCESS_FINE_LOCATION"

    // Used only for the last-seen time; month names follow the default locale.
    private val dateFormat = SimpleDateFormat("MMM dd hh:mm a", Locale.getDefault())

    // First read while init builds the presenter, so a current User must exist by then or the !!
    // throws NullPointerException; later reads reuse the cached string.
    private val tokenString: String by lazy {
        val user = User.getCurrent(container.realm)
        User.tokenString(user!!)
    }

    // Last firmware string rendered by renderDeviceState; upgradeClicked passes it on, and it
    // stays empty until a device state has arrived.
    private var currentFirmwareVersion: String? = ""

    private lateinit var presenter: BriretoVoicePair.Presenter
    // Both buttons close the rationale dialog; only the positive one goes on to the system
    // permission prompt, so Cancel ends the flow until the next LOCATION_PERMISSION_NOT_GRANTED
    // state.
    private val rationalListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, id ->
        dialog.dismiss()
        when (id) {
            DialogInterface.BUTTON_POSITIVE -> {
                // request permission
                showLocationPermissionRequest()
            }
        }
    }

    // One handler shared by the buttons wired in init, chosen by view id; an id with no branch
    // does nothing.
    private val clickListener = { v: View ->
        when (v.id) {
            R.id.upgradeFirmware -> upgradeClicked()
            R.id.unPairVoice -> unPairClicked()
            R.id.scanButton -> scanForDevices()
            R.id.testTrip -> testRecord()
            R.id.infoAction -> displayInfo()
            R.id.back -> onBackPressed()
            R.id.forceClear -> forceClearDevice()
            R.id.voiceDevices -> goToDeviceList()
            R.id.forceRemoveDevice -> showForceRemoveInfo()
            R.id.contactSupport -> goToContactSupport()
            R.id.setupInstructions -> goToSetupInstructions()
            R.id.tutorials -> goToTutorials()
            else ->Unit
        }
    }

    private fun showForceRemoveInfo() {
        // The presenter and token are handed over so the force-remove screen works on the same
        // presenter instance as this view.
        container.goTo(ForceRemoveVG(presenter, tokenString), BaseViewContainerActivity.slideUpDown)
    }

    private fun goToTutorials() {
        container.goTo(
            VoiceTutorialsVG(),
            BaseViewContainerActivity.slideUpDown
        )
    }

    private fun goToSetupInstructions() {
        container.goTo(
            VoicePairInfoVG(),
            BaseViewContainerActivity.slideUpDown
        )
    }

    private fun goToContactSupport() {
        container.goTo(SupportInformationVG(), BaseViewContainerActivity.slideUpDown)
    }

    private fun goToDeviceList() {
        // Uses push/pop rather than the slide-up/down of the info screens, and gives the device
        // list the application-wide voiceManager instead of this view's presenter.
        container.goTo(
            VoiceDeviceListVG(context.getBriretoApplication().voiceManager),
            BaseViewContainerActivity.pushPop
        )
    }

    private fun testRecord() {
        presenter.testRecord()
    }

    private val updateFirmwareAlertTag = "UpdateFirmwareAlert"

    // Left empty: this screen shows no scan list.
    override fun onDeviceListUpdated(list: List<BriretoVoiceDevice>) {
    }


    // Casts context to Activity, so it throws ClassCastException if the view is hosted in some
    // other Context.
    private fun displayInfo() {
        (context as Activity).startActivity(
            Intent(context, VoicePairInfoActivity::class.java)
        )
    }


    init {
        // Inflate first: every findViewById below and in the callbacks depends on this layout.
        View.inflate(context, R.layout.new_pair_view, this)
        val firmwareApi = context.getBriretoApplication().firmwareApi
        val inventory = context.getBriretoApplication().voiceInventory
        // Built before any listener is wired, so no click can reach the lateinit presenter
        // uninitialized; this is also the first read of tokenString.
        presenter = VoicePairPresenter(context.getBriretoApplication().voiceManager, inventory, this, firmwareApi, tokenString)

        findViewById<TextView>(R.id.scanButton)
            .setOnClickListener(clickListener)

        findViewById<ImageButton>(R.id.infoAction)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.unPairVoice)
            .setOnClickListener(clickListener)


        findViewById<TextView>(R.id.upgradeFirmware)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.testTrip)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.voiceDevices)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.forceRemoveDevice)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.contactSupport)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.setupInstructions)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.tutorials)
            .setOnClickListener(clickListener)

        // voiceDevices was already wired above; setting it again only replaces the same listener.
        findViewById<TextView>(R.id.voiceDevices)
            .setOnClickListener(clickListener)

        // Back uses its own lambda, though clickListener also has a back branch; either way
        // onBackPressed runs, which also cleans up the presenter.
        findViewById<Button>(R.id.back).setOnClickListener {  onBackPressed() }

        // BriretoVoiceSettings sets this flag so the screen starts scanning as soon as it is
        // created, without a tap.
        if (arguments.getBoolean(SCAN_IMMEDIATELY,false)) {
            presenter.scanAndConnect()
        }
    }

    private fun showUnPairAndUpgrade() {
        // Animates the visibility changes below; hideUnPairAndUpgrade is its mirror and must touch
        // the same views to stay symmetric.
        TransitionManager.beginDelayedTransition(this)
        findViewById<TextView>(R.id.unPairVoice).visibility = View.VISIBLE
        findViewById<TextView>(R.id.forceRemoveDevice).visibility = View.VISIBLE
        findViewById<View>(R.id.forceRemoveDivider).visibility = View.VISIBLE
        findViewById<TextView>(R.id.upgradeFirmware).visibility = View.VISIBLE
        findViewById<View>(R.id.upgradeFirmwareDivider).visibility = View.VISIBLE
        findViewById<TextView>(R.id.settingsGroup).visibility = View.VISIBLE
    }

    private fun hideUnPairAndUpgrade() {
        TransitionManager.beginDelayedTransition(this)
        findViewById<TextView>(R.id.unPairVoice).visibility = View.GONE
        findViewById<TextView>(R.id.forceRemoveDevice).visibility = View.GONE
        findViewById<View>(R.id.forceRemoveDivider).visibility = View.GONE
        findViewById<View>(R.id.upgradeFirmwareDivider).visibility = View.GONE
        findViewById<TextView>(R.id.upgradeFirmware).visibility = View.GONE
        findViewById<TextView>(R.id.settingsGroup).visibility = View.GONE
    }

    private fun upgradeClicked() {
        // Hands over the last rendered firmware string under the key currentFirmware; it is empty
        // if no device state has come in yet.
        val bundle = Bundle()
        bundle.putString("currentFirmware", currentFirmwareVersion)
        container.goTo(FirmwareUtilsActivity::class.java, bundle)
    }

    private fun unPairClicked() {
        // Asks for confirmation first; the dialog is dismissed whichever button is pressed, and
        // only OK reaches the presenter.
        dialogAlert(
            R.string.text_confirm_un_pair_voice,
            R.string.label_ok, R.string.label_cancel, true
        ) { dialogInterface, i ->
            if (i == DialogInterface.BUTTON_POSITIVE) {
                presenter.unPairVoiceDevice()
            }
            dialogInterface.dismiss()
        }
    }

    private fun forceClearDevice() {
        dialogAlert(
            R.string.text_confirm_force_clear,
            R.string.label_ok, R.string.label_cancel, true
        ) { dialogInterface, i ->
            if (i == DialogInterface.BUTTON_POSITIVE) {
                // Passes true for showClearBondWarning, unlike onBondRepairNeeded, which clears
                // with false.
                presenter.forceClearDevice(true)
            }
            dialogInterface.dismiss()
        }
    }

    override fun onDestroy() {
        // Unregister before cleanup; onStop may already have unregistered, and
        // unregisterForBondBroadcast swallows the exception from that second call.
        unregisterForBondBroadcast()
        presenter.cleanUp()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the bond receiver is live only while the screen is started; the
        // current device is requested again on every start.
        presenter.requestCurrentDevice()
        registerForBondBroadcast()
    }

    override fun onStop() {
        super.onStop()
        unregisterForBondBroadcast()
    }

    override fun onError(voiceError: VoiceError) {
        // Only a failed version request gets its own message; every other VoiceError shows the
        // generic firmware-retrieval message.
        if (voiceError == VoiceError.FIRMWARE_VERSION_REQUEST_ERROR) {
            Snackbar.make(this, R.string.error_loading_voice_version, Snackbar.LENGTH_LONG).show()
        } else {
            Snackbar.make(this, R.string.error_retrieving_voice_firmware, Snackbar.LENGTH_LONG)
                .show()
        }
    }

    private fun handleError(briretoVoiceState: BriretoVoiceState) {
        // Any non-null error shows the same generic snackbar, then the presenter is asked to clear
        // it; a null error does nothing.
        briretoVoiceState.error?.let {
            Snackbar.make(this, R.string.error_voice, Snackbar.LENGTH_LONG)
                .show()
            presenter.clearError()
        }
    }

    private fun renderDeviceState(state: VoiceDeviceState) {
        // Posts to the UI thread; from onDeviceStateUpdate this is a second hop, which
        // runOnUiThread runs immediately because it is already on that thread.
        container.containerActivity.runOnUiThread {
            findViewById<TextView>(R.id.firmwareVersion).text = state.firmware
            currentFirmwareVersion = state.firmware

            // A `lastSeen` of 0 or less shows the "unknown" label instead of a date. With `hh` and
            // `a`, a value is formatted on a 12-hour clock with AM/PM, e.g. "Mar 05 02:30 PM".
            val lastSeen = if (state.lastSeen > 0) dateFormat.format(
                Date(state.lastSeen)
            ) else resources.getString(R.string.label_unknown)

            findViewById<TextView>(R.id.lastSeen).text =
                resources.getString(R.string.format_last_seen, lastSeen)
            try {
                // Example: battery 62 falls in 50..74 and shows battery_50. A value in no range
                // makes first() throw; the catch logs it and keeps the previous image, while the
                // percentage text below is still updated.
                val res = batteryMapping.first { state.battery in it.second }
                findViewById<ImageView>(R.id.batteryImage).setImageResource(res.first)
            } catch (e: Exception) {
                BriretoCrashLogger.logMessageToServerTracker("Invalid battery value: ${state.battery}")
                BriretoCrashLogger.logException(e)
            }
            findViewById<TextView>(R.id.batteryPercentage).text = "${state.battery}%"

            with(findViewById<TextView>(R.id.upgradeFirmware)) {
                // The upgrade button is enabled only while the device reports an update.
                isEnabled = state.updateAvailable
            }
            if (state.updateAvailable.not()) {
                findViewById<TextView>(R.id.labelUpdateAvailable).setTextResource(R.string.label_latest_version)
            } else {
                findViewById<TextView>(R.id.labelUpdateAvailable).setTextResource(R.string.label_update_available)
                // Shown at most once per view because of alertShown and the fragment-tag check.
                showUpdateFirmwareDialog()
            }
            // A null latestFirmware shows the on_latest label instead.
            findViewById<TextView>(R.id.updateAvailable).text =
                state.latestFirmware ?: resources.getString(R.string.on_latest)

            // Runs last and rewrites progressText and the overlay visibility, so it can hide an
            // overlay that connecting or firmware progress had shown.
            handleUnPairing(state)
        }
    }

    private fun showUpdateFirmwareDialog() {
        // Two guards: alertShown returns before posting, and inside the posted block an existing
        // fragment under updateFirmwareAlertTag stops a second alert. The context must be an
        // AppCompatActivity. OK dismisses and starts presenter.upgradeFirmware; the alert has no
        // negative button.
        if (alertShown) return
        post {
            val fm = (context as AppCompatActivity).supportFragmentManager
            if (fm.findFragmentByTag(updateFirmwareAlertTag) == null) {
                AlertDialogFragment.createAlert(
                    context, R.string.title_voice_update_available,
                    R.string.text_voice_update_available,
                    R.string.label_update,
                    null,
                    updateFirmwareAlertTag,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        presenter.upgradeFirmware()
                    }
                )
                // Set only when a new alert was created, so a skipped attempt leaves the flag
                // unchanged.
                alertShown = true
            }
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.d("EXTRAS: ${intent?.extras}")
            intent?.let {
                // A missing extra gives -1; the raw value goes to the presenter without checking
                // which device's bond changed.
                val bondState = it.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                presenter.bondStateChange(bondState)
            }
        }
    }

    override fun onBondRepairNeeded(macAddress: String) {
        // Not cancelable, so the user must press OK, which first clears the device without the
        // clear-bond warning and then tells the presenter that the broken bond for this MAC
        // address is resolved.
        AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
            .setTitle(R.string.title_repair_bond)
            .setPositiveButton(R.string.label_ok) { dialog: DialogInterface, _: Int ->
                presenter.forceClearDevice(false)
                presenter.brokenBondResolved(macAddress)
                dialog.dismiss()
            }
            .setMessage(R.string.text_bond_repair_instructions)
            .setCancelable(false)
            .create()
            .show()
    }

    override fun onFirmwareProgress(state: FirmwareUpdateState) {
        runOnUi {
            // Branches are checked in order. Example: updating = true with progress 40 sets the
            // connect text, replaces it with firmware_update_info, fills the bar to 40 and keeps
            // the screen on. updateFirmware alone shows only the connect text with the bar at 0.
            // With both flags false, progress 101 marks the end: screen-on is released and the
            // overlay hidden; any other value only hides the overlay and leaves keepScreenOn as it
            // was.
            when {
                state.updateFirmware || state.updating -> {
                    updateFirmwareProgress(R.string.connectToDeviceToUpdate)
                    showFirmwareProgress()
                    Timber.d("VIEW UPDATE PROGRESS STATE: ${state.progress}")
                    Timber.d("VIEW UPDATE PROGRESS UPDATING: ${state.updating}")
                    if (state.updating) {

                        if (keepScreenOn.not()) {
                            keepScreenOn = true
                        }
                        updateFirmwareProgress(R.string.firmware_update_info, state.progress)
                    }
                }
                state.progress == 101 -> {
                    keepScreenOn = false
                    hideFirmwareProgress()
                }
                state.updateFirmware.not() && state.updating.not() -> hideFirmwareProgress()
                else -> Unit
            }
        }
    }

    // Also makes the overlay visible; value defaults to 0, so a call with only a text resets the
    // bar.
    private fun updateFirmwareProgress(@StringRes text: Int, value: Int = 0) {
        Timber.d("VIEW UPDATE PROGRESS: $value")
        findViewById<FrameLayout>(R.id.pairViewProgress).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.firmwareProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.progressText).setTextResource(text)
        findViewById<ProgressBar>(R.id.firmwareProgress).progress = value
    }

    private fun hideFirmwareProgress() {
        findViewById<FrameLayout>(R.id.pairViewProgress).visibility = View.GONE
        // INVISIBLE keeps the bar's layout space while its GONE frame hides it; progress is reset
        // for the next run.
        findViewById<ProgressBar>(R.id.firmwareProgress).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.firmwareProgress).progress = 0
    }

    private fun showFirmwareProgress() {
        findViewById<FrameLayout>(R.id.pairViewProgress).visibility = View.VISIBLE
    }

    /**
     * An empty name is saved straight away as "BriretoVoice:" plus the MAC address. A non-empty
     * name opens the input, pre-filled with it.
     */
    override fun onNameDevice(device: BriretoVoiceDevice) {
        runOnUi {
            if (device.name.isEmpty()) {
                presenter.nameDevice(device, "BriretoVoice:${device.macAddress}")
            } else {
                showNameDeviceInput(device)
            }
        }
    }

    // Fades the input group in from transparent and pre-fills the current name. The accept
    // listener is replaced on each call, so it always names the device passed last. It reads
    // actionInput through the button's parent, so both must share a parent in the layout. If
    // anything throws, the stack trace is printed and the input stays open.
    private fun showNameDeviceInput(voiceDevice: BriretoVoiceDevice) {
        val view = findViewById<View>(R.id.actionInputGroup)
        view.alpha = 0f
        view.visibility = View.VISIBLE
        findViewById<EditText>(R.id.actionInput).setText(voiceDevice.name)
        view.findViewById<Button>(R.id.acceptAction).setOnClickListener { button ->
            try {
                val container = button.parent as View
                val textView = container.findViewById<TextView>(R.id.actionInput)
                presenter.nameDevice(voiceDevice, textView.text.toString())
                // Hides the keyboard only if some view here has focus.
                findFocus()?.also { currentFocus ->
                    val imm = button.context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
                hideNameDeviceInput()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        view.animate().alpha(1.0f).start()
    }

    private fun hideNameDeviceInput() {
        findViewById<View>(R.id.actionInputGroup)?.also {
            // The end listener removes itself before setting GONE; otherwise it would stay on the
            // view's animator, and the later fade-in in showNameDeviceInput would end by hiding
            // the group again.
            it.animate().setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    it.animate().setListener(null)
                    it.visibility = View.GONE
                }
            }).alpha(0f).start()
        }
    }

    override fun onStateUpdate(state: BriretoVoiceState) {
        Timber.d("ON UPDATE: onStateUpdate")
        // An empty deviceAddress means no device is linked: the label turns red, the icon shows
        // disconnected and the device actions are hidden; any address shows the linked state.
        // state.lastSeen is inserted as it is, and renderDeviceState writes the same text view, so
        // whichever callback runs last wins. Connecting and error handling run after the linked
        // state.
        runOnUi {
            findViewById<TextView>(R.id.lastSeen).text =
                resources.getString(R.string.format_last_seen, state.lastSeen)
            if (state.deviceAddress.isEmpty()) {
                findViewById<TextView>(R.id.linkedToDevice)?.setTextResource(R.string.label_false)
                findViewById<TextView>(R.id.linkedToDevice)?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.classificationRed
                    )
                )
                findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIcon)?.disconnected()
                hideUnPairAndUpgrade()
            } else {
                findViewById<TextView>(R.id.linkedToDevice)?.setTextResource(R.string.label_true)
                findViewById<TextView>(R.id.linkedToDevice)?.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.businessColor
                    )
                )
                findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIcon)?.connected()
                showUnPairAndUpgrade()
            }
            handleConnecting(state)
            handleError(state)
        }
    }

    override fun onDeviceStateUpdate(state: VoiceDeviceState) {
        runOnUi {
            Timber.d("ON UPDATE: onDeviceStateUpdate")
            renderDeviceState(state)
        }
    }

    override fun onDeviceUpdated(device: BriretoVoiceDevice) {
        Timber.d("ON UPDATE: onDeviceUpdated")
        runOnUi {
            // The displayed name falls back from name to MAC address to the no-device label. The
            // linked indicator is reset only when the MAC address is empty; otherwise it is left
            // to onStateUpdate.
            findViewById<TextView>(R.id.currentDevice).text = when {
                device.name.isNotEmpty() -> device.name
                device.macAddress.isNotEmpty() -> device.macAddress
                else -> resources.getString(R.string.no_device_selected)
            }
            if (device.macAddress.isEmpty()) {
                findViewById<TextView>(R.id.linkedToDevice).text =
                    resources.getString(R.string.label_false)
                findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIcon).disconnected()
                findViewById<TextView>(R.id.linkedToDevice).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.classificationRed
                    )
                )
            }
        }
    }

    // If the context is not an Activity, the function is dropped without running.
    private fun runOnUi(function: () -> Unit) {
        (context as? Activity)?.runOnUiThread {function()}
    }

    override fun onBondCleared(showWarning: Boolean) {
        // A false flag makes this a no-op in the view.
        runOnUi {
            if (showWarning)
                showClearBondDialog()
        }
    }

    override fun onBleCommunicationIssue() {
        runOnUi {
            updateFirmwareProgress(R.string.text_ble_communication_issue_detected)
        }
    }

    private fun showClearBondDialog() {
        val fm = (mContext as AppCompatActivity).supportFragmentManager
        // Shows RemoveBondDialog only when no fragment with that tag exists, so repeated calls do
        // not stack dialogs.
        fm.findFragmentByTag("RemoveBond") ?: RemoveBondDialog().show(fm, "RemoveBond")
    }

    private fun registerForBondBroadcast() {
        // Bond broadcasts for any device match; a failure to register is swallowed, leaving the
        // screen without bond updates.
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        try {
            context.registerReceiver(broadcastReceiver, filter)
        } catch (e: Exception){

        }
    }

    private fun unregisterForBondBroadcast() {
        // Called from both onStop and onDestroy; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and that exception is
        // swallowed here.
        try {
            context.unregisterReceiver(broadcastReceiver)
        } catch (e: Exception){

        }
    }

    private fun scanForDevices() {
        presenter.scanAndConnect()
    }


    override fun processBleState(state: RxBleClient.State) {
        // Each non-ready state opens its own prompt; READY needs no action.
        when (state) {
            RxBleClient.State.READY -> {/* everything should work */ }
            RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> {
                unsupportedDevice()
            }
            RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> requestLocationPermission()
            RxBleClient.State.BLUETOOTH_NOT_ENABLED -> {
                enableBlueTooth()
            }
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> {
                enableLocationServices()
            }
        }
    }

    private fun unsupportedDevice() {
        // The dialog has no buttons and closes only by dismissal, which finishes this view and
        // clears the guard.
        if (dialogShowing) return
        dialogShowing = true
        AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
            .setTitle(R.string.title_unsupported_device)
            .setMessage(R.string.text_unsupported_device)
            .setOnDismissListener {
                finish()
                dialogShowing = false
            }
            .create().show()
    }


    private fun enableLocationServices() {
        // The result goes to the hosting Activity under REQUEST_ENABLE_LOCATION, not to this view;
        // nothing happens if the context is not an Activity.
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        (context as? Activity)?.startActivityForResult(intent, Request.REQUEST_ENABLE_LOCATION)
    }

    private fun enableBlueTooth() {
        // Returns early while bluetoothDenied is set; otherwise the system is asked to turn
        // Bluetooth on, and the result goes to the hosting Activity under REQUEST_ENABLE_BT.
        if (bluetoothDenied) {
            return
        }
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        (context as? Activity)?.startActivityForResult(intent, Request.REQUEST_ENABLE_BT)
    }

    private fun requestLocationPermission() {
        // Skipped while another guarded dialog is open. If the system says a rationale is due, the
        // rationale dialog comes first and OK leads to the request; otherwise the system prompt
        // opens directly.
        if (dialogShowing) return
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                context as Activity,
                locationPermission
            )
        ) {
            dialogShowing = true
            AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
                .setTitle(R.string.title_location_permission)
                .setMessage(R.string.text_ble_location_rationale)
                .setPositiveButton(
                    R.string.label_ok,
                    rationalListener
                )
                .setNegativeButton(
                    R.string.label_cancel,
                    rationalListener
                )
                .setOnDismissListener {
                    dialogShowing = false
                }
                .create().show()
        } else {
            showLocationPermissionRequest()
        }
    }

    private fun showLocationPermissionRequest() {
        // The grant result goes to the Activity's onRequestPermissionsResult under
        // REQUEST_LOCATION_PERMISSION.
        ActivityCompat.requestPermissions(
            context as Activity, arrayOf(locationPermission), Request.REQUEST_LOCATION_PERMISSION
        )
    }

    private fun handleConnecting(state: BriretoVoiceState) {
        // Alpha 0.8 lets the screen behind show through while scanning. When not connecting, the
        // shared overlay is set to GONE, which also hides any firmware or un-pairing progress
        // shown through it.
        if (state.connecting) {
            findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIcon)?.scanning()
            findViewById<TextView>(R.id.progressText)?.setTextResource(R.string.scanning_voice_instructions)
            findViewById<FrameLayout>(R.id.pairViewProgress)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.pairViewProgress)?.alpha = .8f
        } else {
            findViewById<FrameLayout>(R.id.pairViewProgress)?.visibility = View.GONE
        }
    }

    private fun handleUnPairing(state: VoiceDeviceState) {
        // The text is set even when the overlay is hidden, so progressText keeps the un-pairing
        // text until another caller changes it.
        findViewById<TextView>(R.id.progressText)?.setTextResource(R.string.un_pairing_voice_device)
        findViewById<FrameLayout>(R.id.pairViewProgress)?.visibility = if (state.unPairing) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        // Cleanup also runs in onDestroy, so presenter.cleanUp can run twice for one screen.
        presenter.cleanUp()
        super.onBackPressed()
    }

    companion object {
        /**
         * Boolean argument key read in init; BriretoVoiceSettings writes the same key as a literal
         * string.
         */
        const val SCAN_IMMEDIATELY: String = "com.brireto.voice.SCAN_IMMEDIATELY"
    }
}
