/*
 * Finds the first stored device whose macAddress equals the given value, or null.
 */
@file:JvmName("VoiceDeviceInventoryKt")

package com.brireto.taxbotvoice

import io.realm.Realm

internal fun Realm.deviceFromMac(macAddress: String): BriretoVoiceDevice? {
    return where(BriretoVoiceDevice::class.java).equalTo("macAddress", macAddress).findFirst()
}
