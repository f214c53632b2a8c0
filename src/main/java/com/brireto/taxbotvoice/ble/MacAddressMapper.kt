/*
 * Reduces a scan result to the MAC address of the scanned device and drops RSSI and other scan
 * data.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.functions.Function

internal object MacAddressMapper : Function<ScanResult, String> {
    override fun apply(scanResult: ScanResult): String {
        return scanResult.bleDevice.macAddress
    }
}
