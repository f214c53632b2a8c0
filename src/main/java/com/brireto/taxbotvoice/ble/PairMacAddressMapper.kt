/*
 * Ignores the connection it receives and returns the MAC address of the scan result captured at
 * construction, once for each emitted connection.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.functions.Function

internal class PairMacAddressMapper(private val scanResult: ScanResult) : Function<RxBleConnection, String> {
    override fun apply(rxBleConnection: RxBleConnection): String {
        return scanResult.bleDevice.macAddress
    }
}
