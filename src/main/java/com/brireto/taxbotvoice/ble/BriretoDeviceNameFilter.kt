/*
 * Keeps scan results whose device name matches one of two fixed names, ignoring case.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.scan.ScanResult
import io.reactivex.functions.Predicate
import java.util.Locale

internal object BriretoDeviceNameFilter : Predicate<ScanResult> {
    override fun test(scanResult: ScanResult): Boolean {
        // Lowercasing with Locale.ROOT keeps the match the same in every device locale; a null
        // name gives null, which equals neither string, so the result is rejected.
        return scanResult.bleDevice.name?.lowercase(Locale.ROOT) == "brireto-autobot"
                || scanResult.bleDevice.name?.lowercase(Locale.ROOT) == "brireto-voice"
    }
}
