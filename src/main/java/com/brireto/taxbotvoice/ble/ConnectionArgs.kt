/*
 * Holds a device's MAC address and an MTU, defaulting to VoiceManageImpl.DEFAULT_MTU.
 */
package com.brireto.taxbotvoice.ble

data class ConnectionArgs(
    val macAddress: String,
    val mtu: Int = VoiceManageImpl.DEFAULT_MTU
)
