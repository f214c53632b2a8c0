/*
 * Opens a connection to each scanned device and maps every emitted connection to that device's MAC
 * address.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object PairDeviceConnector : Function<ScanResult, Observable<String>> {
    override fun apply(scanResult: ScanResult): Observable<String> {
        // The false argument turns off autoConnect, so the connection attempt is direct.
        return scanResult.bleDevice.establishConnection(false)
            .map(PairMacAddressMapper(scanResult))
    }
}
