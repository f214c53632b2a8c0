/*
 * Declares the BLE operations the voice trip feature uses, each keyed by MAC address and most
 * returning an RxJava stream, and adds waitForBond to RxBleClient. waitForBond polls the bonded
 * device list every 500 ms while it holds a connection attempt open with a 90 second timeout.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.Timeout
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.VoiceScanResult

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import java.io.File
import java.util.concurrent.TimeUnit

interface VoiceTripBleClient {

    fun getCurrentBleState(): RxBleClient.State
    fun observeBluetoothState(): Observable<RxBleClient.State>
    fun scanForDevices(): Observable<VoiceScanResult>
    fun connectToDevice(macAddress: String): Observable<String>
    fun observeDeviceState(macAddress: String): Observable<VoiceDeviceState>
    fun updateFirmware(macAddress: String, firmware: ByteArray): Observable<Int>
    fun startTrip(tripId: String, macAddress: String, file: File): Observable<AudioTransferState>
    fun unPairDevice(macAddress: String): Observable<Boolean>
    fun resetTrip(macAddress: String)
    fun setWakeTime(macAddress: String, seconds: Int)
}

fun RxBleClient.waitForBond(macAddress: String): Observable<String> {
    return Observable.create<String> { emitter ->
        val bleDevice = this.getBleDevice(macAddress)
        // One CompositeDisposable holds both the polling and the connection, so disposing the
        // returned stream ends both.
        val compositeDisposable = CompositeDisposable().also {
            emitter.setDisposable(it)
        }
        Observable.interval(500, TimeUnit.MILLISECONDS)
            .doOnNext {
                // Once the device shows up as bonded, the stream emits the MAC address and
                // completes, and disposing the composite also drops the connection.
                if (this.bondedDevices.find { it.macAddress == macAddress } != null) {
                    emitter.onNext(macAddress)
                    emitter.onComplete()
                    compositeDisposable.dispose()
                }
            }
            .subscribe()
            .addTo(compositeDisposable)

        // A connection error is not passed on as onError: the stream emits an empty string and
        // completes, while the bond polling keeps its own subscription.
        bleDevice.establishConnection(false, Timeout(90000, TimeUnit.MILLISECONDS))
            .subscribeBy(onError = {
                emitter.onNext("")
                emitter.onComplete()
                it.printStackTrace()
            })
            .addTo(compositeDisposable)
    }
}
