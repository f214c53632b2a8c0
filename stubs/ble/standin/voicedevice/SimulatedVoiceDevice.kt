// Stands in for the voice device itself: a simulated Bluetooth LE voice device that the BLE
// library stand-in (com.polidea.rxandroidble2) finds, bonds with and talks to. A run registers
// devices with add(); with none registered, nothing is found.
package standin.voicedevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.ParcelUuid
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.exceptions.BleGattException
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The device's work runs on its own thread, one step at a time like a GATT queue; the state below
 * may be set and read by a run at any time.
 */
class SimulatedVoiceDevice(val mac: String = "C0:FF:EE:00:00:01", @Volatile var name: String? = "Brireto-Voice") {

    class Recording(val bytes: ByteArray, val classification: Int, val trackingId: String)

    @Volatile var rssi = -30
    /** Text answered to the status command, as the firmware sends it. */
    @Volatile var firmwareVersion = "fw1.2"
    @Volatile var batteryLevel = 100
    /** The phone's bond with the device. */
    @Volatile var bonded = false
    /** The device's own bond status: 0 none, 1 bonded, 2 asks the phone to clear, 3 cleared. */
    @Volatile var bondStatus = 0
    @Volatile var trackingId = ""
    /** The recording waiting to be sent; null once sent (or, if personal, once classified). */
    @Volatile var recording: Recording? = null
    /** The last firmware binary received whole. */
    @Volatile var receivedFirmware: ByteArray? = null
    @Volatile var inRange = false
        private set

    internal val connections = CopyOnWriteArrayList<SimulatedConnection>()
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "voice device $mac").apply { isDaemon = true } }
    private var context: Context? = null
    private var bonding = false
    private var dataValue = ByteArray(0)
    private var firmwareSize = -1
    private val firmwareBuffer = ByteArrayOutputStream()

    init {
        require(BluetoothAdapter.checkBluetoothAddress(mac)) { "Not a MAC address: $mac" }
    }

    /** Queues a recording (BUSINESS or PERSONAL) under the current tracking id and announces it. */
    fun record(bytes: ByteArray, classification: Int = BUSINESS, trackingId: String = this.trackingId) = post {
        recording = Recording(bytes, classification, trackingId)
        announce(CLASSIFICATION)
        announce(RECORDING_AVAILABLE)
    }

    internal fun post(block: () -> Unit) {
        worker.execute(block)
    }

    internal fun connected(connection: SimulatedConnection, context: Context) = post {
        this.context = context
        connections.add(connection)
        if (!bonded && !bonding) {
            bonding = true
            broadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
            worker.schedule({
                bonding = false
                bonded = true
                bondStatus = 1
                broadcast(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING)
            }, 300, TimeUnit.MILLISECONDS)
        }
    }

    internal fun read(id: UUID): ByteArray = when (id) {
        BATTERY -> byteArrayOf(batteryLevel.toByte())
        BOND_STATUS -> byteArrayOf(bondStatus.toByte())
        TRACKING_ID -> trackingId.toByteArray()
        DATA -> dataValue
        else -> throw BleGattException("No readable characteristic $id")
    }

    internal fun write(connection: SimulatedConnection, id: UUID, value: ByteArray): ByteArray {
        when (id) {
            TRACKING_ID -> trackingId = String(value)
            BOND_STATUS -> if (value.isEmpty() || value[0].toInt() == 3) clearBond()
            DATA -> if (value.isNotEmpty()) command(connection, value)
            else -> throw BleGattException("No writable characteristic $id")
        }
        return value
    }

    private fun command(connection: SimulatedConnection, value: ByteArray) {
        val args = ByteBuffer.wrap(value, 1, value.size - 1).order(ByteOrder.LITTLE_ENDIAN)
        when (value[0].toInt() and 0xFF) {
            0x22 -> dataValue = firmwareVersion.toByteArray()
            0xAF -> clearBond()
            // Audio: the size, then one chunk per acknowledgement, from the acknowledged offset.
            0xDD -> recording?.let { notify(DATA, packet(0xA0, it.bytes.size)) }
            0xA1 -> recording?.let {
                val received = args.int
                if (received >= it.bytes.size) {
                    recording = null
                } else {
                    notify(DATA, byteArrayOf(0xDD.toByte()) + it.bytes.copyOfRange(received, minOf(it.bytes.size, received + connection.mtu - 4)))
                }
            }
            // Firmware: the largest write it takes, then the offset it wants after the size and
            // after each chunk.
            0xDA -> if (value.size == 1) {
                firmwareSize = -1
                notify(DATA, ByteBuffer.allocate(3).put(0xDA.toByte()).putShort((connection.mtu - 3).toShort()).array())
            } else if (firmwareSize >= 0) {
                firmwareBuffer.write(value, 1, value.size - 1)
                if (firmwareBuffer.size() >= firmwareSize) {
                    receivedFirmware = firmwareBuffer.toByteArray()
                    firmwareSize = -1
                } else {
                    notify(DATA, packet(0xA1, firmwareBuffer.size()))
                }
            }
            0xA0 -> {
                firmwareSize = args.int
                firmwareBuffer.reset()
                notify(DATA, packet(0xA0, 0))
            }
        }
    }

    private fun packet(code: Int, value: Int) =
        ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(code.toByte()).putInt(value).array()

    /** Called when a connection subscribes to a notification. */
    internal fun listening(id: UUID) = announce(id)

    private fun announce(id: UUID) {
        val pending = recording ?: return
        when (id) {
            CLASSIFICATION -> if (notify(id, byteArrayOf(pending.classification.toByte())) && pending.classification == PERSONAL) recording = null
            RECORDING_AVAILABLE -> if (pending.classification == BUSINESS) notify(id, byteArrayOf(1))
        }
    }

    /** Returns whether any connection listened. */
    private fun notify(id: UUID, value: ByteArray) = connections.map { it.notify(id, value) }.any { it }

    private fun clearBond() {
        bondStatus = 3
        if (bonded) {
            bonded = false
            broadcast(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED)
        }
    }

    private fun broadcast(state: Int, previous: Int) {
        context?.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(mac))
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
    }

    companion object {
        @JvmField val SERVICE: ParcelUuid = ParcelUuid.fromString("04888a72-fcad-11e8-8eb2-f2801f1b9fd1")
        const val BUSINESS = 1
        const val PERSONAL = 2
        private val TRACKING_ID = UUID.fromString("7EAA852F-A1B3-45F2-9913-67A22AB6B746")
        private val DATA = UUID.fromString("9BEAB4D3-3A4C-4FE7-94B6-11A40CE8E3ED")
        private val CLASSIFICATION = UUID.fromString("395F6771-F3A9-4EF9-AB25-922CEAF57B71")
        private val RECORDING_AVAILABLE = UUID.fromString("1CE38EE3-0110-4DA3-9FCA-5226EE8ABF7C")
        private val BOND_STATUS = UUID.fromString("0947CB91-AADF-43F1-B2E6-1FEF670949E7")
        private val BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

        private val devices = CopyOnWriteArrayList<SimulatedVoiceDevice>()

        /** Registers the device (or brings it back) in range. */
        @JvmStatic fun add(device: SimulatedVoiceDevice): SimulatedVoiceDevice {
            device.inRange = true
            devices.addIfAbsent(device)
            return device
        }

        /** Takes the device out of range, dropping its connections; its bond stays. */
        @JvmStatic fun remove(device: SimulatedVoiceDevice) {
            device.inRange = false
            device.post { device.connections.forEach { it.close(BleDisconnectedException(device.mac, "8 (GATT_CONN_TIMEOUT)")) } }
        }

        /** Forgets every device, bonds included. */
        @JvmStatic fun clear() {
            devices.forEach { remove(it) }
            devices.clear()
        }

        @JvmStatic fun find(mac: String): SimulatedVoiceDevice? = devices.firstOrNull { it.mac.equals(mac, ignoreCase = true) }

        @JvmStatic fun inRange(): List<SimulatedVoiceDevice> = devices.filter { it.inRange }

        @JvmStatic fun bondedDevices(): List<SimulatedVoiceDevice> = devices.filter { it.bonded }
    }
}
