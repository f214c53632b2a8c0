package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleClient
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.VoiceScanResult
import io.reactivex.Observable

/**
 * connect and disconnect return nothing, so results are observed via listenToState.
 */
interface VoiceManageBleClient {
    /**
     * Observe the current state for the provided device.
     */
    fun listenToState(): Observable<VoiceDeviceState>

    /**
     * Connection settings such as mtu are passed through ConnectionArgs.
     */
    fun scanForDevices(): Observable<VoiceScanResult>
    fun pairDevice(): Observable<String>

    /**
     * Connect device with the connection args passed in.
     */
    fun connect(connectionArgs: ConnectionArgs, checkForBond: Boolean)

    /**
     * Disconnect from current connect device.
     */
    fun disconnect()

    /**
     * Observe the BLE state to provide client state
     */
    fun observeBluetoothState(): Observable<RxBleClient.State>
}
