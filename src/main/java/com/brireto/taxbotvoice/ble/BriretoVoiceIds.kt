/*
 * Each UUID is built once, when the object is first used, so all callers share the same constants
 * instead of parsing the strings again.
 */
package com.brireto.taxbotvoice.ble

import java.util.UUID

object BriretoVoiceIds {
    val trackingId: UUID = UUID.fromString("7EAA852F-A1B3-45F2-9913-67A22AB6B746")
    val dataId: UUID = UUID.fromString("9BEAB4D3-3A4C-4FE7-94B6-11A40CE8E3ED")
    val classificationId: UUID = UUID.fromString("395F6771-F3A9-4EF9-AB25-922CEAF57B71")
    val recordingAvailableId: UUID = UUID.fromString("1CE38EE3-0110-4DA3-9FCA-5226EE8ABF7C")
    val bondStatusId: UUID = UUID.fromString("0947CB91-AADF-43F1-B2E6-1FEF670949E7")
    /**
     * This value is lowercase unlike the others, but UUID.fromString accepts either case and
     * equality compares bits.
     */
    val batteryId: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
}
