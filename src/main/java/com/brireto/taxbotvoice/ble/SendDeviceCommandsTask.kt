/*
 * Runs one action each time a BLE connection is ready, chosen in priority order: a pending trip
 * transfer, then an unpair request, then a firmware update, and otherwise a device status query.
 * All the state it reads and writes lives on the shared VoiceManageImpl, whose tripId, unPair and
 * firmwareState fields select the branch. The firmware branch is asynchronous: progress,
 * completion and errors each update firmwareState and notify the listener. Its subscription is
 * kept in the manager's compositeDisposable.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import com.brireto.library.BriretoCrashLogger
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.DeviceBondStatus
import com.brireto.taxbotvoice.FirmwareTransferObservable

import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import timber.log.Timber

internal class SendDeviceCommandsTask(
    private val voiceManage: VoiceManageImpl,
    private val bleConnection: RxBleConnection
) : () -> Unit {

    override fun invoke() {
        val currentTripId = voiceManage.tripId
        // A set tripId wins over a pending unpair or firmware update, so those wait until no trip
        // is set.
        if (currentTripId != null) {
            voiceManage.logging("Send trip id")
            val file = voiceManage.getFile(currentTripId)
            voiceManage.handleTrip(bleConnection, AudioTransferState(file = file))
        } else if (voiceManage.unPair) {
            voiceManage.logging("BLE CONNECT unPair")
            try {
                bleConnection.writeCharacteristic(
                    BriretoVoiceIds.bondStatusId,
                    byteArrayOf(DeviceBondStatus.CLEAR_BOND_CONFIRMED.value)
                ).blockingGet()
                voiceManage.logging("UnPair device")
                voiceManage.clearDevice(true)
            } catch (exception: Exception) {
                voiceManage.logging("BLE CONNECT ERROR $exception")
                Timber.e(exception)
                BriretoCrashLogger.logException(exception)
            }
            // Cleared whether or not the write succeeded, so a failed unpair is not retried on the
            // next connection.
            voiceManage.unPair = false
        } else if (voiceManage.firmwareState.updateFirmware && voiceManage.firmwareState.updateData != null) {
            // The listener sees updating set to true before any transfer progress arrives.
            voiceManage.firmwareState = voiceManage.firmwareState.copy(
                updating = true
            )
            voiceManage.voiceListener?.onFirmwareUpdateProgress(voiceManage.firmwareState)
            Timber.d("BLE CONNECT update firmware")
            Observable.create(
                FirmwareTransferObservable(
                    bleConnection,
                    voiceManage.firmwareState.updateData!!
                )
            )
                .map { it.progress }
                .doOnComplete {
                    Timber.d("onComplete")
                    voiceManage.clearBleIssueDetected()
                    // On completion the update request and its data are dropped, so the next
                    // connection does not start another transfer, and progress is set to 101.
                    voiceManage.firmwareState = voiceManage.firmwareState.copy(
                        updateFirmware = false,
                        updating = false,
                        updateData = null,
                        progress = 101
                    )
                    var state = voiceManage.getLastDeviceState()
                    state = state.copy(latestFirmware = state.latestFirmware ?: "")
                    voiceManage.updateDeviceState(state)
                    voiceManage.voiceListener?.onFirmwareUpdateProgress(voiceManage.firmwareState)
                }
                .subscribeBy(
                    onError = {
                        Timber.e(it)
                        BriretoCrashLogger.logException(it)
                        voiceManage.firmwareState = voiceManage.firmwareState.copy(
                            updating = false
                        )
                        voiceManage.voiceListener?.onFirmwareUpdateProgress(voiceManage.firmwareState)
                    },
                    onNext = {
                        voiceManage.firmwareState =
                            voiceManage.firmwareState.copy(progress = it)
                        voiceManage.voiceListener?.onFirmwareUpdateProgress(voiceManage.firmwareState)
                    })
                .addTo(voiceManage.compositeDisposable)
        } else {
            voiceManage.getDeviceStatus(bleConnection)
        }
    }
}
