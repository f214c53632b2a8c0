/*
 * Defines the contract between the voice-device pairing screens and their presenter. The presenter
 * takes user actions (scan, select, unpair, force-clear, firmware upgrade, naming) and bond-state
 * changes. It reports back through the View callbacks for the device list, device state, errors,
 * firmware progress, bond problems and BLE readiness. Both BriretoVoicePairView and
 * BriretoVoiceSettings implement View, and each builds its own VoicePairPresenter.
 */
package com.brireto.taxbotvoice.ui

import com.polidea.rxandroidble2.RxBleClient
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.VoiceError

interface BriretoVoicePair {
    interface View {
        fun onDeviceListUpdated(list: List<BriretoVoiceDevice>)
        fun onDeviceUpdated(device: BriretoVoiceDevice)
        fun onError(voiceError: VoiceError)
        fun onDeviceStateUpdate(state: VoiceDeviceState)
        fun onNameDevice(device: BriretoVoiceDevice)
        fun onFirmwareProgress(state: FirmwareUpdateState)
        fun onBleCommunicationIssue()
        fun onBondRepairNeeded(macAddress: String)
        fun onBondCleared(showWarning: Boolean)
        fun onStateUpdate(state: BriretoVoiceState)
        fun processBleState(state: RxBleClient.State)
    }

    interface Presenter {
        fun testRecord()
        fun scanAndConnect()
        fun selectDevice(macAddress: String)
        fun upgradeFirmware()
        fun cleanUp()
        fun unPairVoiceDevice()
        fun forceClearDevice(showClearBondWarning: Boolean)
        fun requestCurrentDevice()
        /**
         * bondState is the raw integer from the bond-state broadcast; the pair view passes -1 when
         * the extra is missing.
         */
        fun bondStateChange(bondState: Int)
        fun clearError()
        fun brokenBondResolved(macAddress: String)
        fun currentDevice(): BriretoVoiceDevice
        fun nameDevice(voiceDevice: BriretoVoiceDevice, name: String)
    }
}
