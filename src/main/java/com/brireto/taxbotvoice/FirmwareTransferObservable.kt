/*
 * Sends a firmware image to a device over one BLE characteristic as an Rx observable. Subscribing
 * enables notifications on that characteristic and then writes the start byte. The first byte of
 * each notification picks the next step: 0xda carries the device's maximum payload and is answered
 * with the image size, while 0xa0 or 0xa1 carry the next offset and are answered with a chunk.
 * Progress is emitted per chunk, and the final chunk ends with 101 and completion.
 */
package com.brireto.taxbotvoice

import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.brireto.taxbotvoice.ble.BriretoVoiceIds

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import okio.Buffer

import timber.log.Timber

import unnamed.Logging

class FirmwareTransferObservable(
  private val connection: RxBleConnection,
  private val bytes: ByteArray
) : ObservableOnSubscribe<FirmwareTransfer> {

  private var emitter: ObservableEmitter<FirmwareTransfer>? = null
  private var disposables: CompositeDisposable = CompositeDisposable()
  private val start = 0xda
  private val writeBuffer = Buffer()
  private val readBuffer = Buffer()
  private var payloadSize: Int = 20
  private var sentBuffer = Buffer()

  override fun subscribe(emitter: ObservableEmitter<FirmwareTransfer>) {
    this.emitter = emitter
    // Disposing the subscriber also disposes the notification subscription held in disposables.
    emitter.setDisposable(disposables)
    startFirmwareTransfer()
  }

  private fun startFirmwareTransfer() {
    // Notifications are subscribed before the start byte is written, so the device's replies reach
    // this handler.
    connection.setupNotification(BriretoVoiceIds.dataId, NotificationSetupMode.DEFAULT)
      .flatMap { it }
      .subscribeBy(
        onNext = {
          logMessage("RESPONSE FROM DEVICE: " + it.first().toInt())
          logMessage("IS 0xDA ${it.first() == 0xda.toByte()}")

          // First byte of the device response selects the next transfer step
          when (it.first()) {
            0xa0.toByte(), 0xa1.toByte() -> sendDataChunk(it)
            0xda.toByte() -> handleMaxPayloadResponse(it)
            else -> readBuffer.clear()
          }

        },
        onError = {
          logMessage(it.message ?: "Error thrown: $it")
          emitter?.tryOnError(it)
        }
      ).addTo(disposables)

    writeBuffer.clear()

    logMessage("START")
    writeBuffer.writeByte(start)
    writeData()
  }

  private fun logMessage(message: String) {
    Timber.d("VOICE DEVICE TRANSFER: $message")
  }

  private fun handleMaxPayloadResponse(it: ByteArray) {
    readBuffer.clear()
    readBuffer.write(it.sliceArray(1 until it.size))
    // Reads a big-endian 16-bit value after the marker byte; anything above 32767 reads as
    // negative and falls back to 20.
    payloadSize = readBuffer.readShort().toInt()

    if (payloadSize < 0) {
      payloadSize = 20
    }

    logMessage("PAYLOAD SIZE RECEIVED: $payloadSize")
    sendFileSize()
  }

  private fun sendFileSize() {
    writeBuffer.clear()
    writeBuffer.writeByte(0xa0)

    val length = bytes.size
    // Announces the image size as 0xa0 followed by a 4-byte little-endian length.
    writeBuffer.writeIntLe(length)
    writeData()
  }

  private fun sendDataChunk(deviceResponse: ByteArray) {
    val bs = deviceResponse.sliceArray(1 until deviceResponse.size)
    readBuffer.clear()
    readBuffer.write(bs)
    // The offset the device asks for next is little-endian and follows the marker byte; a negative
    // offset restarts from 0.
    var readInt = readBuffer.readIntLe()

    if (readInt < 0) readInt = 0
    Logging.debug("VOICE DEVICE", "BYTES RECEIVED: ${readInt}")
    Logging.debug("VOICE DEVICE", "SEND NEXT DATA CHUNK")
    writeBuffer.clear()

    logMessage("PAYLOAD SIZE: $payloadSize")

    // Each write is the start byte plus payloadSize - 1 image bytes. With payloadSize 20 and a
    // 100-byte image, offset 95 gives 95 + 19 >= 100, so the last 5 bytes are sent here.
    if (readInt + payloadSize - 1 >= bytes.size) {
      val data = bytes.sliceArray(readInt until bytes.size)
      writeBuffer.writeByte(start)
      logMessage("SEND CHUNK: ${data.size}")
      sentBuffer.write(data)
      writeBuffer.write(data)

      logMessage("BYTES RECEIVED ${sentBuffer.size()} BYTES SIZE: ${bytes.size}")
      logMessage("FIRMWARE TRANSFER COMPLETE")
      // Once this write succeeds, progress 101 is emitted, the observable completes and the
      // notification subscription is disposed.
      connection.writeCharacteristic(BriretoVoiceIds.dataId, writeBuffer.readByteArray())
        .subscribeBy(
          onSuccess = {
            logMessage("BLE WRITE RESPONSE: $it")
            emitter?.onNext(
              FirmwareTransfer(
                progress = 101
              )
            )

            emitter?.onComplete()
            disposables.dispose()
          },
          onError = {
            logMessage("TRANSFER ERROR $it")
            emitter?.tryOnError(it)
          }
        )
      writeBuffer.clear()
      return
    }

    logMessage("WRITE NEXT CHUNK")
    val data = bytes.sliceArray(readInt until readInt + payloadSize - 1)

    writeBuffer.writeByte(start)

    // sentBuffer only grows and is used just for the byte count in the logs.
    sentBuffer.write(data)
    writeBuffer.write(data)

    logMessage("SEND CHUNK: ${data.size}")

    // writeBuffer.size() includes the start byte: offset 0 with payloadSize 20 and a 100-byte
    // image gives (0 + 20) / 100, reported as 20.
    val percentageProgress =
      ((readInt.toFloat() + writeBuffer.size()).toFloat() / bytes.size)

    logMessage("PROGRESS RAW $percentageProgress")
    logMessage("PROGRESS EMITTER DISPOSED? ${emitter?.isDisposed} is null ${emitter == null}")
    emitter?.onNext(
      FirmwareTransfer(
        progress = (percentageProgress * 100).toInt()
      )
    )
    logMessage("BYTES RECEIVED ${sentBuffer.size()} BYTES SIZE: ${bytes.size}")
    writeData()
  }

  private fun writeData() {
    // readByteArray drains writeBuffer, sending everything queued since the last clear; a failed
    // write is passed on to the subscriber.
    connection.writeCharacteristic(BriretoVoiceIds.dataId, writeBuffer.readByteArray())
      .subscribeBy(
        onSuccess = {
          logMessage("BLE WRITE RESPONSE: $it")
        },
        onError = {
          logMessage("TRANSFER ERROR $it")
          emitter?.tryOnError(it)
        }
      )
    writeBuffer.clear()
  }
}
