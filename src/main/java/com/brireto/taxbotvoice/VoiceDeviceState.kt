/*
 * Holds a voice device's battery, firmware, bond and last-seen status.
 */
package com.brireto.taxbotvoice

data class VoiceDeviceState(
    val battery: Int,
    val firmware: String,
    var latestFirmware: String? = null,
    val bondStatus: DeviceBondStatus? = null,
    val unPairing: Boolean = false,
    var lastSeen: Long = 0
) {

    /**
     * True only when both versions are non-empty and differ, e.g. "1.2" against "1.3"; a null or
     * empty latest never counts.
     */
    val updateAvailable
        get() = latestFirmware != null && firmware.isNotEmpty()
                && latestFirmware?.isNotEmpty() == true && latestFirmware != firmware
}
