/*
 * Declares how paired voice devices are tracked by MAC address: adding, naming, removing and
 * selecting them, flagging broken bonds, and exposing Rx streams for list-size changes, device
 * updates and the current selection.
 */
package com.brireto.taxbotvoice

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

interface VoiceDeviceInventory {
    fun getVoiceDevices(): List<BriretoVoiceDevice>
    fun getDevicesSizeUpdated(): Observable<Int>
    fun getDeviceUpdated(): Observable<Int>
    fun getSelectedDevice(): BehaviorSubject<BriretoVoiceDevice>
    fun getDevice(macAddress: String): BriretoVoiceDevice?
    fun addVoiceDevice(macAddress: String, name: String)
    fun removeVoiceDevice(macAddress: String)
    fun selectDevice(macAddress: String)
    fun nameVoiceDevice(macAddress: String, name: String)
    fun macWithBrokenBond(): String?
    fun hasBrokenBond(): Boolean
    fun updateBrokenBond(macAddress: String, isBroken: Boolean)
}
