/*
 * Drives a voice device over Bluetooth LE through RxBleClient, addressing it by MAC address. Each
 * operation opens its own GATT connection, often waits a short delay, then reads or writes
 * characteristics from BriretoVoiceIds, blocking with blockingGet inside the Rx operators.
 * Starting a trip waits until the device is bonded, sets the MTU, writes the trip id, streams the
 * audio file through DataTransferObservable and later clears the id. A firmware update streams
 * progress from FirmwareTransferObservable and restarts on a new connection with a smaller MTU
 * after GATT errors. Scanning reports only strong-signal advertisers of the voice service, each
 * MAC once.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleGattException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.brireto.application.BriretoApplication
import com.brireto.library.BriretoCrashLogger
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.DataTransferObservable
import com.brireto.taxbotvoice.FirmwareTransferObservable
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.VoiceScanResult
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import timber.log.Timber
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

class BriretoVoiceTripBleClientImpl(val rxClient: RxBleClient) : VoiceTripBleClient {

    override fun setWakeTime(macAddress: String, seconds: Int) {

    }

    override fun getCurrentBleState(): RxBleClient.State {
        return  rxClient.state
    }

    /**
     * Connection timeout in milliseconds, used by startTrip, forgetBond and updateFirmware;
     * observeDeviceState repeats the same 75000 as a literal.
     */
    val connectionTimeout = 75000L
    private val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
    /**
     * Only advertisements that carry the voice service UUID pass this filter.
     */
    private val scanFilter = ScanFilter.Builder().setServiceUuid(VoiceServiceId.serviceId).build()

    /**
     * Loop to find bonded device
     * Send trip id to voice device
     * Connect set mtu , send trip id
     * Start file transfer
     */
    var startingTrip = false
    /**
     * The 200 ms delay comes first, then the stream polls every 500 ms until the MAC is in the
     * bonded list, and take(1) passes the connection on once. switchMap drops any earlier poll or
     * transfer if the connection emits again.
     */
    override fun startTrip(tripId: String, macAddress: String, file: File): Observable<AudioTransferState> {
       return rxClient.getBleDevice(macAddress)
           .establishConnection(false, Timeout(connectionTimeout, TimeUnit.MILLISECONDS))
           .delay(200L, TimeUnit.MILLISECONDS)
           .switchMap { rxConnection ->
               Observable.interval(500, TimeUnit.MILLISECONDS)
                   .filter {
                       // If the device never bonds, polling goes on until the connection times out
                       // or drops.
                       rxClient.getBondedDevices().any { it.macAddress == macAddress }
                   }
                   .map { rxConnection }
                   .take(1)
           }.switchMap { rxConnection ->

               if (rxConnection.mtu != VoiceManageImpl.DEFAULT_MTU) {
                   // The MTU is requested only when it differs from DEFAULT_MTU. blockingGet holds
                   // the emitting thread until the device answers.
                   Timber.d("BLE got back mtu ${rxConnection.requestMtu(VoiceManageImpl.DEFAULT_MTU).blockingGet()}")
               }

               // This write runs before the tripId emptiness check, so an empty tripId still
               // writes a zero-length value. blockingGet returns the written bytes, which are
               // printed.
               println("BLE Wrote to characteristic ${String(rxConnection.writeCharacteristic(BriretoVoiceIds.trackingId, tripId.toByteArray()).blockingGet())}")


               //file upload
               if (tripId.isNotEmpty()) {
                   // DataTransferObservable emits AudioTransferState updates for the file over
                   // this connection. Once it completes, the tracking id is cleared one second
                   // later.
                   Observable.create(initDataTransferObservable(rxConnection, file))
                       .doOnComplete {
                           //reset tracking id on voice
                           Timer().schedule(object : TimerTask() {
                               override fun run() {
                                   // Each completion starts its own Timer thread. The write is
                                   // fire-and-forget, and a failure is only logged.
                                   rxConnection.writeCharacteristic(BriretoVoiceIds.trackingId, "".toByteArray()).subscribe({}, { Timber.e(it) })
                               }

                           }, 1000)
                       }
               } else {
                   // With no trip id, the inner stream completes at once without emitting, and no
                   // upload happens.
                   Observable.create<AudioTransferState> {
                       it.onComplete()
                   }
               }
           }

    }

    /**
     * Writes an empty value to the bond status characteristic and emits the written bytes. The
     * connection stays open while the result is subscribed.
     */
    fun forgetBond(macAddress: String) : Observable<ByteArray> {
        return rxClient.getBleDevice(macAddress)
            .establishConnection(false, Timeout(connectionTimeout, TimeUnit.MILLISECONDS))
            .delay(200L, TimeUnit.MILLISECONDS)
            .switchMap { rxConnection ->
                rxConnection.writeCharacteristic(BriretoVoiceIds.bondStatusId, "".toByteArray()).toObservable()
            }
    }

    private fun logMessage(message: String) {
        println("BLE CLIENT $message")
    }

    /**
     * Runs on a new thread so the caller never blocks. autoConnect is true and the connection has
     * no own timeout, so the 90 s timeout operator bounds the whole wait. The debug notification
     * is shown only after the first write succeeds.
     */
    override fun resetTrip(macAddress: String) {
        logMessage("RESET TRIP")
        thread {
            try {
                rxClient.getBleDevice(macAddress)
                    .establishConnection(true)
                    .flatMap { connection ->
                        connection.writeCharacteristic(BriretoVoiceIds.trackingId, "".toByteArray()).toObservable()
                    }.timeout(90000L, TimeUnit.MILLISECONDS)
                    .blockingFirst()
                BriretoApplication.debugNotification(
                    "Trip Reset",
                    "reset trip on voice device",
                    UUID.randomUUID().hashCode()
                )
            } catch (e: Exception) {
                // blockingFirst wraps checked exceptions such as TimeoutException in a
                // RuntimeException, hence the cause check. Timeouts are dropped silently, and
                // every other error is sent to the crash logger.
                if (e !is TimeoutException && e.cause !is TimeoutException) {
                    BriretoCrashLogger.logException(e)
                }
            }
        }
    }

    override fun unPairDevice(macAddress: String): Observable<Boolean> {
        return rxClient.getBleDevice(macAddress)
            .establishConnection(false, Timeout(45L, TimeUnit.SECONDS))
            .flatMap {
                // Sends the single byte 0xAF on the data characteristic with a 45 s connection
                // timeout, and maps each completed write to true.
                it.writeCharacteristic(BriretoVoiceIds.dataId, byteArrayOf(0xAF.toByte())).toObservable()
            }
            .map { true }
    }

    override fun connectToDevice(macAddress: String): Observable<String> {
        return rxClient.waitForBond(macAddress)
    }

    override fun observeBluetoothState(): Observable<RxBleClient.State> {
        logMessage("OBSERVE BLE STATE")
        return rxClient.observeStateChanges()
    }

    override fun observeDeviceState(macAddress: String): Observable<VoiceDeviceState> {
        logMessage("OBSERVE DEVICE STATE")
        return rxClient.getBleDevice(macAddress)
            .establishConnection(false, Timeout(75000L, TimeUnit.MILLISECONDS))
            .delay(200L, TimeUnit.MILLISECONDS)
            .map { connection ->
                connection.writeCharacteristic(BriretoVoiceIds.dataId, byteArrayOf(0x22)).blockingGet()
                // The firmware text is read from the same data characteristic that byte 0x22 was
                // just written to, so the write has to come first.
                val firmwareString = connection.readCharacteristic(BriretoVoiceIds.dataId)
                    .blockingGet()
                // Only the first battery byte is used, and it is signed, so a byte above 127
                // becomes negative. An empty read gives 0.
                val batteryNumber = connection.readCharacteristic(BriretoVoiceIds.batteryId)
                    .blockingGet()
                // For example, a read of "fw 1.4" in quotes loses the quotes, then "fw", and is
                // trimmed to 1.4.
                VoiceDeviceState(
                    battery = if (batteryNumber.isNotEmpty()) batteryNumber[0].toInt() else 0,
                    firmware = String(firmwareString).replace("\"","").replace("fw", "").trim()
                )
            }
    }

    /**
     * mtuSize and compositeDisposable are shared across retries. mtuSize starts at DEFAULT_MTU and
     * drops to 23 after the first GATT error.
     */
    override fun updateFirmware(macAddress: String, firmware: ByteArray): Observable<Int> {
        val compositeDisposable = CompositeDisposable()
        var mtuSize = VoiceManageImpl.DEFAULT_MTU

        fun performFirmwareUpdate(mtuSize: Int): Observable<Int> {
            return rxClient.getBleDevice(macAddress)
                .establishConnection(false, Timeout(connectionTimeout, TimeUnit.MILLISECONDS))
                .delay(500L, TimeUnit.MILLISECONDS)
                .switchMap { connection ->
                    println("CONNECTED TO DEVICE, start firmware update.")
                    // The MTU is asked for before sending: DEFAULT_MTU first, the smaller one on a
                    // retry after a GATT error.
                    Timber.d("BLE got back mtu ${connection.requestMtu(mtuSize).blockingGet()}")
                    // FirmwareTransferObservable writes the image over this connection, and its
                    // items carry the progress that is mapped out below.
                    Observable.create(FirmwareTransferObservable(connection, firmware))
                }
                .map {
                    println("FIRMWARE PROGRESS: ${it.progress}")
                    it.progress
                }
        }

        // Disposing the returned stream disposes the composite, which stops the current attempt
        // and any retry that follows.
        val observable = Observable.create<Int> { emitter ->
            emitter.setDisposable(compositeDisposable)

            fun emitFirmwareUpdate() {
                // Each attempt adds its own subscription to the composite. A retry starts only
                // from onError, after the failed subscription has already terminated.
                compositeDisposable.add(performFirmwareUpdate(mtuSize)
                    .doOnComplete {
                        // The disposed checks stop events from reaching a subscriber that has
                        // already left.
                        if (!emitter.isDisposed) {
                            emitter.onComplete()
                        }
                    }
                    .subscribeBy(
                        onError = { throwable ->
                            if (throwable is BleGattException) {
                                // Any GATT error restarts the whole update on a fresh connection,
                                // and it does so again for every later GATT error. Other errors
                                // end the stream. Progress already sent is not reset, so the count
                                // can start again from the beginning.
                                // 23 is the smallest ATT MTU, which Android accepts in a request.
                                mtuSize = 23
                                emitFirmwareUpdate()
                            } else {
                                if (!emitter.isDisposed) {
                                    emitter.onError(throwable)
                                }
                            }
                        },
                        onNext = {
                            if (!emitter.isDisposed) {
                                emitter.onNext(it)
                            }
                        }
                    ))
            }

            emitFirmwareUpdate()
        }

        return observable
    }

    /**
     * Scan for Bluetooth LE devices, broadcasting a VoiceScanResult object for each discovered device in close range.
     */
    override fun scanForDevices(): Observable<VoiceScanResult> {
        return rxClient.scanBleDevices(scanSettings, scanFilter)
            .filter {
                // RSSI is in dBm, so only devices very close by pass. A device at -35 passes,
                // while one at -40 or -60 is dropped.
                it.rssi > -40
            }
            .distinct {
                // Each MAC is emitted at most once per subscription. A device first seen below the
                // threshold can still appear later, because filtering happens before distinct.
                it.bleDevice.macAddress
            }
            .map {
                // A device that advertises no name gets an empty name.
                VoiceScanResult(it.bleDevice.name ?: "", it.bleDevice.macAddress)
            }
    }

    /**
     * Pairs the connection with a fresh AudioTransferState for the file, so every upload starts
     * from a new state.
     */
    private fun initDataTransferObservable(connection: RxBleConnection, file: File): DataTransferObservable {
        return DataTransferObservable(
            connection,
            AudioTransferState(file = file)
        )
    }
}
