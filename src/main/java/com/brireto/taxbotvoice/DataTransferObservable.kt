/*
 * Runs one voice-recording transfer over a BLE connection as an Observable source, re-emitting the
 * same mutable AudioTransferState on each change. Subscribing starts listeners for the device's
 * classification byte and its audio-available flag; a business classification keeps waiting for
 * audio, while a personal one completes the stream. When audio is available, data notifications
 * are subscribed and a start byte is written. The device then sends a size message and data
 * chunks, each acknowledged with the running byte count, until the announced size is reached and
 * the bytes are stored and written out.
 */
package com.brireto.taxbotvoice

import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.brireto.library.BriretoCrashLogger
import com.brireto.taxbotvoice.ble.BriretoVoiceIds
import com.brireto.trip.providers.CurrentTripProvider
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okio.Buffer
import timber.log.Timber
import unnamed.Logging

/**
 * Handles the transfer of a voice recording from a connected BriretoVoice device.
 * It listens for the device's classification of the recording and for its notice that audio is available,
 * then requests the audio, receives it in chunks while confirming each one, and writes it to the state's file.
 * @param connection An existing connection to a BriretoVoice device.
 * @param transferState The state that is updated and emitted during the transfer.
 */
class DataTransferObservable(private val connection: RxBleConnection, private var transferState: AudioTransferState) : ObservableOnSubscribe<AudioTransferState> {
    private var emitter : ObservableEmitter<AudioTransferState>? = null
    /**
     * Guards listenForAudioAvailable, which runs from both subscribe and handleBusiness, so the
     * audio-available notification is subscribed only once.
     */
    var listeningForAudio = false
    private val disposables = CompositeDisposable()
    /**
     * Single byte written to request the audio; the same value marks incoming data chunks.
     */
    private val start = 0xDD
    /**
     * Announced total size in bytes, read from the 0xA0 message; zero until that message arrives.
     */
    private var fileSize :Int = 0
    /**
     * Accumulates chunk payloads; writeToFile drains it, since okio's writeTo consumes the bytes
     * it writes.
     */
    private val fileBuffer = Buffer()
    /**
     * Scratch buffer shared by handleFileSize and confirmBytesReceived, each of which clears it
     * first.
     */
    private val writeBuffer = Buffer()

    override fun subscribe(emitter: ObservableEmitter<AudioTransferState>) {
        this.emitter = emitter
        // Disposing the downstream subscription disposes every BLE subscription and write added to
        // disposables.
        emitter.setDisposable(disposables)
        listenForClassification()
        listenForAudioAvailable()
    }

    private fun listenForClassification() {
        // Zero is filtered out, and so are 0x80-0xFF because Byte is signed; only the first
        // remaining value is used, and values other than 0x01 and 0x02 do nothing.
        connection.setupNotification(BriretoVoiceIds.classificationId, NotificationSetupMode.DEFAULT).flatMap { it }
            .filter { it.first() > 0 }
            .take(1).subscribeBy(
                onNext = {
                    println("GOT CLASSIFICATION: ${it.first()}")
                    when (it.first()) {
                        0x01.toByte() -> handleBusiness()
                        0x02.toByte() -> handlePersonal()
                    }
                },
                onError = {
                    try {
                        // On a notification error, whatever has been buffered so far is written to
                        // the file before completing.
                        writeToFile()
                    } catch (ex: IOException) {
                        Timber.e(ex)
                    }
                    emitter?.onComplete()
                }
            ).addTo(disposables)
    }

    private fun handleBusiness() {
        Logging.debug("VOICE DEVICE", "Classification Business")
        emitter?.let {
            transferState.classification = AudioTransferState.Classification.BUSINESS
            it.onNext(transferState)
        }
        // Does nothing if the audio listener is already running from subscribe.
        listenForAudioAvailable()
    }

    private fun handlePersonal() {
        emitter?.let {
            transferState.classification = AudioTransferState.Classification.PERSONAL
            it.onNext(transferState)
        }
        emitter?.onComplete()
    }

    private fun listenForAudioAvailable() {
        if (listeningForAudio) return
        listeningForAudio = true
        Logging.debug("VOICE DEVICE", "Listening for audio available")
        // Takes the first notification starting with 0x01 and waits one second before requesting
        // the audio.
        val audioAvailable = connection.setupNotification(BriretoVoiceIds.recordingAvailableId, NotificationSetupMode.DEFAULT)
                .flatMap { it }
                .filter { it.first() == 0x01.toByte() }
                .take(1)
                .delay(1000, TimeUnit.MILLISECONDS)

        audioAvailable.subscribeBy(
            onNext = {
                Logging.debug("VOICE DEVICE", "Have audio ${it.first()}")
                if (it.first() == 0x01.toByte()) commenceFileTransfer()
            },
            onError = {
                BriretoCrashLogger.logException(it)
                it.printStackTrace()
            }).addTo(disposables)
    }

    private fun commenceFileTransfer() {
        // Data notifications are subscribed before the start byte is written, so the device's size
        // reply arrives on an active listener.
        listenForFileUpdates()
        signalVoiceDeviceToStartAudioTransfer()
    }

    private fun listenForFileUpdates() {
        Logging.debug("VOICE DEVICE", "Listening for file updates")
        val notificationObservable = connection.setupNotification(BriretoVoiceIds.dataId, NotificationSetupMode.DEFAULT).flatMap { it }
        notificationObservable.subscribeBy(
            onNext = {
                //When we receive an event where the first byte is 'A0' we know its the file size
                when(it.first()){
                    0xA0.toByte() -> handleFileSize(it)
                    0xDD.toByte() -> handleFileDataChunk(it)
                }
            },
            onError = {
                BriretoCrashLogger.logException(it)
                it.printStackTrace()
            }
        ).addTo(disposables)
    }

    private fun handleFileDataChunk(bytes: ByteArray) {
        // Drops the leading 0xDD marker so that only payload bytes are buffered.
        val dataBytes = bytes.sliceArray(1 until bytes.size)
        fileBuffer.write(dataBytes)
        val size = fileBuffer.size().toInt()
        // Example: with fileSize 10000 and 2000 bytes buffered, the chunk is acknowledged and the
        // transfer continues.
        if (size < fileSize){
            confirmBytesReceived()
            return
        }
        // The copy is taken before writeToFile, which drains fileBuffer.
        transferState.bytes = fileBuffer.snapshot().toByteArray()
        confirmBytesReceived()
        try{
            writeToFile()
        }
        catch (ex : IOException){
            println("VOICE DEVICE failed to write to file.")
            CurrentTripProvider.setAudioBytes(fileBuffer.readByteArray())
        }
        fileBuffer.clear()
        emitter?.onComplete()
    }

    private fun writeToFile() {
        transferState.file?.let {
            FileOutputStream(it).use { out ->
                fileBuffer.writeTo(out, fileBuffer.size())
            }
        }
    }

    /**
     * Sends 0xA1 plus the buffered byte count as a little-endian int and emits progress as
     * count/fileSize; 2000 of 10000 gives 0.2 and the bytes A1 D0 07 00 00.
     */
    private fun confirmBytesReceived() {
        writeBuffer.clear()
        writeBuffer.writeByte(0xA1)
        val size = fileBuffer.size().toInt()
        emitter?.let {
            transferState.progress = size.toFloat()/fileSize
            it.onNext(transferState)
        }
        writeBuffer.writeIntLe(size)
        connection.writeCharacteristic(BriretoVoiceIds.dataId, writeBuffer.readByteArray())
            .subscribeBy(onError = { Timber.e(it) })
            .addTo(disposables)
    }

    /**
     * Expects 0xA0 followed by a little-endian int; A0 10 27 00 00 gives 10000, and the
     * acknowledgement then reports the current buffered count.
     */
    private fun handleFileSize(bytes: ByteArray) {
        writeBuffer.clear()
        writeBuffer.write(bytes.sliceArray(1 until bytes.size))
        fileSize = writeBuffer.readIntLe()
        Logging.debug("VOICE DEVICE", "AUDIO FILE SIZE: $fileSize")
        confirmBytesReceived()
    }

    private fun signalVoiceDeviceToStartAudioTransfer() {
        Logging.debug("VOICE DEVICE", "Request audio")
        connection.writeCharacteristic(BriretoVoiceIds.dataId, byteArrayOf(start.toByte()))
                .subscribeBy(onError = { Timber.e(it) })
                .addTo(disposables)
    }

}
