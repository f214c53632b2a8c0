/*
 * Maps an rxandroidble scan result to a VoiceScanResult holding the name and MAC address, as an
 * RxJava Function usable in map; a missing name becomes an empty string.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.scan.ScanResult
import com.brireto.taxbotvoice.VoiceScanResult

import io.reactivex.functions.Function

object VoiceScanResultMapper : Function<ScanResult, VoiceScanResult> {
    override fun apply(scanResult: ScanResult): VoiceScanResult = VoiceScanResult(
        name = scanResult.bleDevice.name ?: "",
        macAddress = scanResult.bleDevice.macAddress
    )
}
