/*
 * Shows a bottom sheet for when no voice device is connected, offering scan and order buttons, and
 * closes itself once Android reports a completed Bluetooth bond while the manager has a current
 * device. A bond-state broadcast receiver is registered with the activity in onCreateView and
 * unregistered in onDestroy. The scan button shows an instruction dialog and passes the request to
 * the listener; the bond handler later closes both that dialog and the sheet.
 */
package com.brireto.taxbotvoice.ui

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brireto.R
import com.brireto.taxbotvoice.ble.BriretoVoiceManager

class VoiceUnConnectBottomSheet(private var voice: BriretoVoiceManager) : BottomSheetDialogFragment() {

    /**
     * Created only on a scan click, so code that may run before one must check isInitialized
     * first, as handleBondStateChanged does.
     */
    lateinit var alertDialog: AlertDialog

    fun setListener(voiceStatusBottomSheetListener: VoiceStatusBottomSheetListener) {
        this.voiceStatusBottomSheetListener = voiceStatusBottomSheetListener
    }

    private var voiceStatusBottomSheetListener: VoiceStatusBottomSheetListener? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        // The receiver property is built when the fragment is constructed, so it already exists
        // here even though it is declared further down.
        activity?.registerReceiver(receiver, IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"))
        return inflater.inflate(R.layout.voice_unconnect_status_sheet, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.scanForVoice).setOnClickListener {
            // it is the clicked button itself, and findViewById on a view returns that view when
            // its own id matches.
            it.findViewById<Button>(R.id.scanForVoice).text = resources.getString(R.string.scanning)
            alertDialog = AlertDialog.Builder(requireContext(), R.style.BriretoAlertDialog)
                    .setTitle(R.string.connecting_voice)
                    .setMessage(R.string.scanning_voice_instructions)
                    .setPositiveButton(R.string.label_ok) { a: DialogInterface, _: Int -> a.dismiss() }
                    .create()
            alertDialog.show()
            // The dialog is shown before the listener runs, so the instructions appear whether or
            // not a listener is set.
            voiceStatusBottomSheetListener?.scanForVoiceButtonClicked()
        }

        requireView().findViewById<Button>(R.id.orderNow).setOnClickListener {
            voiceStatusBottomSheetListener?.orderNowButtonClick()
        }

        requireView().findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            dismiss()
        }
    }

    interface VoiceStatusBottomSheetListener {
        fun scanForVoiceButtonClicked()

        fun orderNowButtonClick()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreateView through the same activity.
        activity?.unregisterReceiver(receiver)
        super.onDestroy()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                "android.bluetooth.device.action.BOND_STATE_CHANGED" -> handleBondStateChanged(intent)
            }
        }
    }

    private fun handleBondStateChanged(intent: Intent) {
        // A missing extra gives -1, which matches no branch, so such a broadcast is ignored.
        val bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1)
        when (bondState) {
            BluetoothDevice.BOND_BONDED -> {
                // The device carried in the broadcast is not read; any completed bond closes the
                // sheet as long as the manager reports a non-empty current device.
                val address = voice.currentDevice()
                if (!address.isNullOrEmpty()) {
                    Toast.makeText(context, "Successfully connected with Voice", Toast.LENGTH_SHORT).show()
                    if (::alertDialog.isInitialized) alertDialog.dismiss()
                    dismiss()
                }
            }
            BluetoothDevice.BOND_BONDING -> {
                // Bonding and bond loss are only printed; the sheet and dialog stay open.
                System.out.println("BOND: BONDING")
            }
            BluetoothDevice.BOND_NONE -> {
                System.out.println("BOND: NONE")
            }
        }
    }

}
