/*
 * Builds a screen from the force_remove_device layout with two actions: the close button triggers
 * the activity's back handling, and the settings button opens the system Bluetooth settings when
 * some activity can handle that intent. generate also reads the firmware API, voice inventory and
 * voice manager from the application and creates a VoicePairPresenter that is given this object as
 * its view and the user token. Because all view callbacks are empty, any updates that presenter
 * sends have no visible effect on this screen.
 */
package com.brireto.taxbotvoice.ui

import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.beltemex.butterfly.android.ActivityAccess
import com.polidea.rxandroidble2.RxBleClient
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.application.getBriretoApplication
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.VoiceError

/**
 * Offers only a close button and a link to the system Bluetooth settings. Every
 * BriretoVoicePair.View callback is left empty.
 */
class ForceRemoveVG(private var presenter: BriretoVoicePair.Presenter,
                    private val userTokenString: String,
) : BriretoViewGenerator(), BriretoVoicePair.View {

    override fun processBleState(state: RxBleClient.State) {
    }

    override fun generate(dependency: ActivityAccess): android.view.View {
        // Inflated without a parent, so the caller is responsible for attaching the returned
        // layout.
        val layout = LayoutInflater.from(dependency.context).inflate(R.layout.force_remove_device, null, false)

        val context = dependency.context

        val closeButton = layout.findViewById<View>(R.id.closeButton)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The ?. call does nothing when no activity is available from the dependency.
                dependency.activity?.onBackPressed()
            }
        })

        val firmwareApi = context.getBriretoApplication().firmwareApi
        val voiceInventory = context.getBriretoApplication().voiceInventory

        if (presenter != null) {
            // The presenter gets the application's voice manager, voice inventory and firmware
            // API, together with this object as its view and the user token string.
            presenter = VoicePairPresenter(context.getBriretoApplication().voiceManager, voiceInventory, this, firmwareApi, userTokenString)
        }

        val settings = layout.findViewById<Button>(R.id.bluetoothSettings)
        settings.setOnClickListener() {
            openBluetoothSettings(layout)
        }
        return layout
    }

    private fun openBluetoothSettings(view: android.view.View) {
        val intent = Intent()
        intent.action = Settings.ACTION_BLUETOOTH_SETTINGS

        // Starting the intent only when resolveActivity finds a handler avoids an
        // ActivityNotFoundException on devices without a Bluetooth settings screen; otherwise the
        // tap does nothing.
        if (view.context.packageManager.resolveActivity(intent, 0) != null) {
            view.context.startActivity(intent)
        }
    }

    override fun onBleCommunicationIssue() {
    }

    override fun onBondCleared(showWarning: Boolean) {
    }

    override fun onBondRepairNeeded(macAddress: String) {
    }

    override fun onDeviceListUpdated(list: List<BriretoVoiceDevice>) {
    }

    override fun onDeviceStateUpdate(state: VoiceDeviceState) {
    }

    override fun onDeviceUpdated(device: BriretoVoiceDevice) {
    }

    override fun onError(voiceError: VoiceError) {
    }

    override fun onFirmwareProgress(state: FirmwareUpdateState) {
    }

    override fun onNameDevice(device: BriretoVoiceDevice) {
    }

    override fun onStateUpdate(state: BriretoVoiceState) {
    }

}
