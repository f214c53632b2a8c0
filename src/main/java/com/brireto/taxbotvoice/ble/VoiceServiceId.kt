/*
 * Holds the BLE service UUID, as a ParcelUuid, for the voice device.
 */
package com.brireto.taxbotvoice.ble

import android.os.ParcelUuid

object VoiceServiceId {
    val serviceId: ParcelUuid = ParcelUuid.fromString("04888a72-fcad-11e8-8eb2-f2801f1b9fd1")
}
