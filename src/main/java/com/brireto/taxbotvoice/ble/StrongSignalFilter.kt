/*
 * Keeps scan results stronger than -50 dBm: -45 passes, while -50 and -70 are rejected.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.functions.Predicate

internal object StrongSignalFilter : Predicate<ScanResult> {
    override fun test(scanResult: ScanResult): Boolean {
        return scanResult.rssi > -50
    }
}
