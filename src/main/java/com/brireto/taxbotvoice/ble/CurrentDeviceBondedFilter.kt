/*
 * Bond check for ConnectToCurrentDeviceIntervalStep: a tick passes only when a bonded device's MAC
 * address equals the manager's.
 */
package com.brireto.taxbotvoice.ble

import io.reactivex.functions.Predicate

internal class CurrentDeviceBondedFilter(
    private val connectToCurrentDeviceIntervalStep: ConnectToCurrentDeviceIntervalStep
) : Predicate<Long> {
    override fun test(t: Long): Boolean {
        return connectToCurrentDeviceIntervalStep.voiceManage.rxBleClient.bondedDevices.any {
            it.macAddress == connectToCurrentDeviceIntervalStep.voiceManage.macAddress
        }
    }
}
