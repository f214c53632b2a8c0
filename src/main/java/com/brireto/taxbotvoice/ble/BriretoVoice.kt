package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleClient
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.VoiceDeviceState
import io.reactivex.Observable

interface BriretoVoice {
    fun startTrip(tripId: String)
    fun resetTrip()

    /**
     * Set listener for specific device
     * @param listener listener
     */
    fun setListener(listener: TBVoiceListener)

    fun removeListener()

    /**
     * Get voice state
     */
    fun getVoiceState()

    /**
     * Start scan for voice devices
     */
    fun scanAndConnect(): Observable<String>

    /**
     * Set the device for further operation
     */
    fun setDevice(macAddress: String)

    /**
     *  get current device
     */
    fun currentDevice(): String

    /**
     * Pair with device assuming it is already set
     */
    fun pairWithDevice(): Observable<Boolean>

    /**
     * stop scanning
     */
    fun stopScan()

    fun cleanup()

    fun unPairVoiceDevice()

    /**
     * Takes no binary, while BriretoVoiceManager.upgradeFirmware takes the update bytes; progress
     * comes back through onFirmwareUpdateProgress.
     */
    fun upgradeFirmware()

    /**
     * No-op defaults, so a listener overrides only the callbacks it needs.
     */
    abstract class TBVoiceListenerAdapter : TBVoiceListener {
        // The "=Unit" bodies and the empty blocks are the same no-op.
        override fun onDeviceStateUpdate(state: VoiceDeviceState) =Unit
        override fun onDeviceAddressUpdated(address: String, bonded : Boolean) {}
        override fun onTransferStateUpdate(transferState: AudioTransferState) =Unit

        override fun onBondCleared(address: String, showWarning: Boolean)=Unit

        override fun onBrokenBond() {}

        override fun onNeedBleErrorResolved(state: RxBleClient.State) {}

        override fun onFirmwareUpdateProgress(state: FirmwareUpdateState) {}

        override fun onError(error: VoiceError) =Unit
        override fun onBleCommunicationIssue() {}

        override fun nameDevice(address: String) {}

        override fun onRequestAudioFocus() {}

        override fun onReleaseAudioFocus() {}
    }

    interface TBVoiceListener {

        fun onDeviceStateUpdate(state: VoiceDeviceState)
        fun onDeviceAddressUpdated(address: String, bonded : Boolean)

        fun onTransferStateUpdate(transferState: AudioTransferState)

        fun onFirmwareUpdateProgress(state: FirmwareUpdateState)

        /**
         * The showWarning flag mirrors the showClearBondWarning argument of
         * BriretoVoiceManager.forceClearDevice.
         */
        fun onBondCleared(address: String, showWarning: Boolean)

        fun onBrokenBond()

        /**
         * Receives the RxBleClient state that must be resolved before BLE operations can go on.
         */
        fun onNeedBleErrorResolved(state: RxBleClient.State)

        /**
         * The only errors defined so far are about fetching firmware.
         */
        fun onError(error: VoiceError)
        fun onBleCommunicationIssue()

        fun nameDevice(address: String)

        fun onRequestAudioFocus()

        fun onReleaseAudioFocus()

    }


}
