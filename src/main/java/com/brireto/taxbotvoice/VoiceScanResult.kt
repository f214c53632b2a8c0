/*
 * Holds the name and MAC address reported for one scanned device.
 */
package com.brireto.taxbotvoice

data class VoiceScanResult(
    val name: String,
    val macAddress: String
)
