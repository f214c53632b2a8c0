// Stands in for the BLE library's device handle and GATT connection (com.polidea.rxandroidble2's
// RxBleDevice and RxBleConnection); they reach a SimulatedVoiceDevice instead of a radio.
package standin.voicedevice

import android.content.Context
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class SimulatedBleDevice(private val context: Context, private val mac: String) : RxBleDevice {

    override fun getName(): String? = SimulatedVoiceDevice.find(mac)?.name

    override fun getMacAddress() = mac

    override fun establishConnection(autoConnect: Boolean) = connect(autoConnect)

    /** The timeout is for operations, which the simulated device answers at once. */
    override fun establishConnection(autoConnect: Boolean, operationTimeout: Timeout) = connect(autoConnect)

    /**
     * Waits for the device to be in range; without autoConnect it gives up after 30 s, as
     * Android does.
     */
    private fun connect(autoConnect: Boolean): Observable<RxBleConnection> {
        val found = Observable.interval(0, 100, TimeUnit.MILLISECONDS, Schedulers.io())
            .flatMapMaybe { Maybe.fromCallable<SimulatedVoiceDevice> { SimulatedVoiceDevice.find(mac)?.takeIf { it.inRange } } }
            .take(1)
        val attempt = if (autoConnect) found else found.timeout(30, TimeUnit.SECONDS)
            .onErrorResumeNext { _: Throwable -> Observable.error(BleDisconnectedException(mac, "133 (GATT_ERROR)")) }
        // Each subscription opens another connection, even to a device that is already connected,
        // whereas the library fails a second establishConnection with
        // BleAlreadyConnectedException.
        return attempt.switchMap { device ->
            Observable.create<RxBleConnection> { emitter ->
                val connection = SimulatedConnection(device, emitter)
                emitter.setCancellable { connection.close(null) }
                device.connected(connection, context)
                emitter.onNext(connection)
            }
        }
    }
}

/** Answers arrive on io threads, never on the device's own thread. */
class SimulatedConnection internal constructor(
    private val device: SimulatedVoiceDevice,
    private val link: ObservableEmitter<RxBleConnection>
) : RxBleConnection {

    @Volatile private var mtu = 23
    @Volatile private var open = true
    private val listeners = CopyOnWriteArrayList<Pair<UUID, ObservableEmitter<ByteArray>>>()

    override fun getMtu() = mtu

    override fun requestMtu(mtu: Int): Single<Int> = op {
        // The requested MTU is granted in full once clamped to 23–517, whereas the library returns
        // the MTU the peripheral negotiates, which may be smaller.
        this.mtu = mtu.coerceIn(23, 517)
        this.mtu
    }

    override fun readCharacteristic(characteristicUuid: UUID): Single<ByteArray> = op { device.read(characteristicUuid).copyOf() }

    override fun writeCharacteristic(characteristicUuid: UUID, data: ByteArray): Single<ByteArray> {
        val value = data.copyOf()
        return op { device.write(this, characteristicUuid, value) }
    }

    override fun setupNotification(characteristicUuid: UUID, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> =
        Observable.just(Observable.create<ByteArray> { emitter ->
            val listener = characteristicUuid to emitter
            listeners.add(listener)
            emitter.setCancellable { listeners.remove(listener) }
            device.post { device.listening(characteristicUuid) }
        }.observeOn(Schedulers.io()))

    internal fun notify(id: UUID, value: ByteArray): Boolean {
        val targets = listeners.filter { it.first == id }
        targets.forEach { it.second.onNext(value.copyOf()) }
        return targets.isNotEmpty()
    }

    /** Once handed to the device, an operation goes through even if its subscriber leaves. */
    private fun <T : Any> op(block: () -> T): Single<T> = Single.create<T> { emitter ->
        if (!open) {
            emitter.onError(BleDisconnectedException(device.mac, "0 (GATT_SUCCESS)"))
        } else {
            device.post {
                try {
                    emitter.onSuccess(block())
                } catch (e: Throwable) {
                    emitter.tryOnError(e)
                }
            }
        }
    }.observeOn(Schedulers.io())

    internal fun close(error: Throwable?) {
        open = false
        device.connections.remove(this)
        listeners.forEach { it.second.tryOnError(BleDisconnectedException(device.mac, "0 (GATT_SUCCESS)")) }
        if (error != null) link.tryOnError(error)
    }
}
