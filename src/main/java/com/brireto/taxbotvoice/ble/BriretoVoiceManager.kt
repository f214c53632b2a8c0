package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleClient
import com.brireto.taxbotvoice.VoiceDeviceInventory
import io.reactivex.Observable

/**
 * Manager-level counterpart of BriretoVoice. Listener registration also records whether recording
 * is trip-related, and firmware upgrades take the binary as an argument.
 */
interface BriretoVoiceManager {
    fun startTrip(tripId: String)
    fun resetTrip()
    val inventory: VoiceDeviceInventory


    fun cleanUp()

    /**
     * Set listener for specific device
     * @param listener listener
     * @param isTracking true if this is trip related recording
     */
    fun setListener(listener: BriretoVoice.TBVoiceListener, isTracking: Boolean)

    fun getCurrentBleState(): RxBleClient.State

    /**
     * Start scan for voice devices
     */
    fun scanAndConnect(): Observable<String>

    /**
     * Set the device for further operation
     */
    fun selectDevice(macAddress: String)

    /**
     *  get current device
     */
    fun currentDevice(): String

    fun unPair()

    fun setPurpose(purpose: String)

    fun setPersonal(personal: Boolean)

    fun checkForBrokenBonds()

    fun resolveBrokenBond(macAddress: String)

    /**
     * The showClearBondWarning flag matches the showWarning flag passed to
     * TBVoiceListener.onBondCleared.
     */
    fun forceClearDevice(showClearBondWarning: Boolean)

    /**
     * Check this before calling macWithBrokenBond.
     */
    fun hasBrokenBond(): Boolean

    fun macWithBrokenBond(): String?

    /**
     * Returns latest software version of firmware
     */
    fun latestVersion(): String

    /**
     * Update to software version
     */
    fun upgradeFirmware(updateData: ByteArray)
}
