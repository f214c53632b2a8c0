/*
 * Bond check that lets an interval tick through only once the client's bonded devices include the
 * manager's MAC address.
 */
package com.brireto.taxbotvoice.ble

import io.reactivex.functions.Predicate

internal class AllDevicesBondedFilter(
    private val connectToAllDevicesIntervalStep: ConnectToAllDevicesIntervalStep
) : Predicate<Long> {
    override fun test(t: Long): Boolean {
        // The tick value is ignored, and the bonded list is read again on every call.
        return connectToAllDevicesIntervalStep.voiceManage.rxBleClient.bondedDevices.any {
            it.macAddress == connectToAllDevicesIntervalStep.voiceManage.macAddress
        }
    }
}
