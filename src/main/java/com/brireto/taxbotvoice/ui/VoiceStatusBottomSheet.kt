/*
 * Shows a bottom sheet with the status of the current voice device and fills it from callbacks of
 * a presenter it builds itself. onCreateView inflates the layout, onViewCreated reads the current
 * user's token from Realm, creates a VoicePairPresenter with this sheet as its view and wires the
 * buttons, and onStart asks the presenter for the current device. The presenter answers through
 * onStateUpdate, onDeviceStateUpdate and onDeviceUpdated, which post their work to the UI thread
 * and draw nothing once the view is gone; the other View callbacks do nothing. Pressing the scan
 * button hands control to the listener set with setListener and closes the sheet.
 */
package com.brireto.taxbotvoice.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.beltemex.butterfly.views.setTextResource
import com.polidea.rxandroidble2.RxBleClient
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.application.briretoApplication
import com.brireto.library.BriretoCrashLogger
import com.brireto.realm.User
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.VoiceError
import com.brireto.utilities.textColor

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.io.use

class VoiceStatusBottomSheet : BottomSheetDialogFragment(), BriretoVoicePair.View {
    /**
     * Used only inside renderDeviceState, which runs on the UI thread, and never for a lastSeen of
     * 0 or less; the pattern gives an abbreviated month in the device locale, a two-digit day and
     * a 24-hour time.
     */
    private val dateFormat = SimpleDateFormat("MMM dd HH:mm", Locale.getDefault())

    override fun onBondCleared(showWarning: Boolean) {}

    override fun onBondRepairNeeded(macAddress: String) {}

    override fun onBleCommunicationIssue() {}

    /**
     * Assigned in onViewCreated, which the fragment lifecycle runs before onStart, so the call in
     * onStart finds it set; each new view replaces the presenter with a fresh one.
     */
    lateinit var presenter: BriretoVoicePair.Presenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = view.context
        val firmwareApi = ctx.briretoApplication.firmwareApi
        val voiceInventory = ctx.briretoApplication.voiceInventory
        // use closes the Realm instance once the token is read, so only the token string outlives
        // this block.
        val userToken = Realm.getInstance(BriretoApplication.getConfig(ctx)).use {
            User.tokenString(User.getCurrent(it))
        }
        val voice = ctx.briretoApplication.voiceManager

        presenter = VoicePairPresenter(
                voice, voiceInventory, this, firmwareApi, userToken)

        view.findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.scanForVoice).apply {
            setOnClickListener {
                // With no listener set, the click only closes the sheet.
                voiceStatusBottomSheetListener?.voiceSettingsButtonClicked()
                this@VoiceStatusBottomSheet.dismiss()
            }
        }
    }

    fun setListener(voiceStatusBottomSheetListener: VoiceStatusBottomSheetListener) {
        this.voiceStatusBottomSheetListener = voiceStatusBottomSheetListener
    }

    /**
     * Null until setListener is called; the scan button then skips the listener call.
     */
    private var voiceStatusBottomSheetListener: VoiceStatusBottomSheetListener? = null

    override fun processBleState(state: RxBleClient.State) {
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.voice_status_sheet, parent, false)

    override fun onStart() {
        super.onStart()

        // Runs on every start, so reopening the sheet asks for the current device again and the
        // callbacks below redraw the views.
        presenter.requestCurrentDevice()
    }

    override fun onNameDevice(device: BriretoVoiceDevice) = Unit

    private fun renderDeviceState(state: VoiceDeviceState) {
        // Views are touched only on the UI thread; if the fragment has no activity or no view,
        // nothing is drawn.
        activity?.runOnUiThread {
            view?.let { view ->
                val lastSeenDate = if (state.lastSeen > 0L) {
                    dateFormat.format(Date(state.lastSeen))
                } else {
                    resources.getString(R.string.label_unknown)
                }
                view.findViewById<TextView>(R.id.lastSeenText).text = resources.getString(R.string.format_last_seen, lastSeenDate)
                view.findViewById<TextView>(R.id.firmwareVersion).text = state.firmware
                try {
                    // Takes the image of the first batteryMapping pair whose second contains the
                    // battery value; if none does, first throws NoSuchElementException, which is
                    // caught and logged, the previous image stays and the percentage below is
                    // still written.
                    batteryMapping.first { it.second.contains(state.battery) }.first.apply {
                        view.findViewById<ImageView>(R.id.batteryImage).setImageResource(this)
                    }
                } catch (e: Exception) {
                    BriretoCrashLogger.logMessageToServerTracker("Invalid battery value: ${state.battery}")
                    BriretoCrashLogger.logException(e)
                }
                view.findViewById<TextView>(R.id.batteryPercentage).apply { text = "${state.battery}%" }

                // The label only states whether an update exists; the version text below is set
                // separately.
                if (!state.updateAvailable) {
                    view.findViewById<TextView>(R.id.labelUpdateAvailable).apply {
                        setTextResource(R.string.label_latest_version)
                    }
                } else {
                    view.findViewById<TextView>(R.id.labelUpdateAvailable).apply {
                        setTextResource(R.string.label_update_available)
                    }
                }
                // A null latestFirmware falls back to the on-latest text.
                view.findViewById<TextView>(R.id.updateAvailable).apply { text = state.latestFirmware ?: resources.getString(R.string.on_latest) }
            }
        }
    }

    override fun onError(voiceError: VoiceError) = Unit

    override fun onDeviceListUpdated(list: List<BriretoVoiceDevice>) {}

    override fun onFirmwareProgress(state: FirmwareUpdateState) {}

    override fun onStateUpdate(state: BriretoVoiceState) {
        println("SHEET STATE UPDATE")
        activity?.runOnUiThread {
            view?.let { view ->
                val ctx = view.context
                // BriretoVoiceState.lastSeen goes into the format as it is, without dateFormat.
                view.findViewById<TextView>(R.id.lastSeenText).text = resources.getString(R.string.format_last_seen, state.lastSeen)
                // An empty address marks the sheet as not linked in red, any other address as
                // linked; this is the only place in the sheet that sets the linked label to true.
                if (state.deviceAddress.isEmpty()) {
                    view.findViewById<TextView>(R.id.linkedToDevice).apply {
                        setTextResource(R.string.label_false)
                        textColor = ContextCompat.getColor(ctx, R.color.classificationRed)
                    }
                } else {
                    view.findViewById<TextView>(R.id.linkedToDevice).apply {
                        setTextResource(R.string.label_true)
                        textColor = ContextCompat.getColor(ctx, R.color.businessColor)
                    }
                }
            }
        }
    }

    override fun onDeviceStateUpdate(state: VoiceDeviceState) {
        renderDeviceState(state)
    }

    override fun onDeviceUpdated(device: BriretoVoiceDevice) {
        activity?.runOnUiThread {
            view?.let { view ->
                view.findViewById<TextView>(R.id.currentDevice).text = when {
                    device.name.isNotEmpty() -> device.name
                    device.macAddress.isNotEmpty() -> device.macAddress
                    else -> resources.getString(R.string.no_device_selected)
                }
                // Only clears the linked label; with an address present it is left for
                // onStateUpdate to set.
                if (device.macAddress.isEmpty()) {
                    view.findViewById<TextView>(R.id.linkedToDevice).text = resources.getString(R.string.label_false)
                    view.findViewById<TextView>(R.id.linkedToDevice).setTextColor(ContextCompat.getColor(view.context, R.color.classificationRed))
                }
            }
        }
    }

    interface VoiceStatusBottomSheetListener {
        fun voiceSettingsButtonClicked()
    }
}
