/*
 * Stores voice devices in Realm and tracks which one is selected, keeping the selected MAC in
 * SharedPreferences and restoring it on construction. Each read opens a short-lived Realm and
 * returns copies from copyFromRealm, which stay usable after that Realm closes. The selected
 * device is exposed through a BehaviorSubject. Creating or deleting a device pushes the new device
 * count to devicesSizeUpdated subscribers, and a rename pushes the device's list index to
 * deviceUpdated.
 */
package com.brireto.taxbotvoice

import android.content.SharedPreferences
import com.brireto.library.BriretoCrashLogger
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import io.realm.RealmConfiguration

class BriretoVoiceDeviceInventory(private val realmConfiguration: RealmConfiguration, val prefs: SharedPreferences) : VoiceDeviceInventory {

    private val selectedDevicePrefKey = "com.brireto.voice.SELECTED_DEVICE"
    /**
     * Starts with an empty default device, so subscribers always receive a value even before a
     * selection is loaded.
     */
    private val selectedDevice: BehaviorSubject<BriretoVoiceDevice> = BehaviorSubject.createDefault(BriretoVoiceDevice())
    /**
     * Holds one emitter per active devicesSizeUpdated subscription: subscribing adds it and
     * disposal removes it.
     */
    private val emitters = mutableListOf<Emitter<Int>>()
    private val devicesSizeUpdated: Observable<Int> = Observable.create { emitter ->
        emitter.setDisposable(Disposables.fromRunnable {
            emitters.remove(emitter)
        })
        emitters.add(emitter)
    }
    private var updateEmitter: Emitter<Int>? = null
    /**
     * publish().refCount() shares one upstream emitter among all subscribers, so the single
     * updateEmitter slot serves them all; it is cleared when the last subscriber disposes.
     */
    private val deviceUpdated: Observable<Int> = Observable.create<Int> { emitter ->
        emitter.setDisposable(Disposables.fromRunnable {
            updateEmitter = null
        })
        updateEmitter = emitter
    }.publish().refCount()

    init {
        loadSelectedDevice()
    }

    override fun getSelectedDevice() = selectedDevice

    override fun getVoiceDevices(): List<BriretoVoiceDevice> {
        Realm.getInstance(realmConfiguration).use {
            return it.copyFromRealm(it.where(BriretoVoiceDevice::class.java).findAll())
        }
    }

    override fun getDevicesSizeUpdated() = devicesSizeUpdated

    private fun getDeviceCount(): Int {
        Realm.getInstance(realmConfiguration).use {
            return it.where(BriretoVoiceDevice::class.java).count().toInt()
        }
    }

    override fun getDeviceUpdated() = deviceUpdated

    /**
     * An empty or unmatched saved MAC leaves the current device selected.
     */
    private fun loadSelectedDevice() {
        logging("Load selected device")
        prefs.getString(selectedDevicePrefKey, "")?.let { savedMac ->
            getVoiceDevices()
                    .firstOrNull {
                        it.macAddress == savedMac
                    }
                    ?.let { device ->
                        selectedDevice.onNext(device)
                    }
        }
    }

    override fun getDevice(macAddress: String): BriretoVoiceDevice? {
        logging("get Device " + macAddress)
        Realm.getInstance(realmConfiguration).use {
            val device = it.deviceFromMac(macAddress)
            return if (device == null) {
                null
            } else {
                return it.copyFromRealm(device)
            }
        }
    }

    /**
     * The MAC must already be stored, because first throws NoSuchElementException otherwise; the
     * preference is written before that lookup.
     */
    override fun selectDevice(macAddress: String) {
        prefs.edit().putString(selectedDevicePrefKey, macAddress).apply()

        getVoiceDevices()
                .first { it.macAddress == macAddress }
                .let {
                    selectedDevice.onNext(it)
                }
    }

    /**
     * Acts as an upsert: an existing device keeps its name when the given name is empty, and only
     * a newly created device triggers a count notification.
     */
    override fun addVoiceDevice(macAddress: String, name: String) {
        logging("Add Voice Device " + macAddress)
        Realm.getInstance(realmConfiguration).use {
            it.executeTransaction { realm ->
                val device = realm.deviceFromMac(macAddress)
                if (device != null) {
                    if (name.isNotEmpty()) {
                        device.name = name
                    }
                } else {
                    val voiceDevice = realm.createObject(BriretoVoiceDevice::class.java, macAddress)
                    voiceDevice.name = name
                    notifyListenersListChanged()
                }
            }
        }
    }

    /**
     * Creates the device if it is missing, then publishes it as the selected device and emits its
     * index in getVoiceDevices order to deviceUpdated.
     */
    override fun nameVoiceDevice(macAddress: String, name: String) {
        Realm.getInstance(realmConfiguration).use {
            val device = it.deviceFromMac(macAddress)
            if (device == null) {
                addVoiceDevice(macAddress, name)
            } else {
                it.beginTransaction()
                device.name = name
                it.commitTransaction()
            }

            // Re-reads after the write, so the published copy carries the new name.
            it.deviceFromMac(macAddress)?.let { updatedDevice ->
                selectedDevice.onNext(it.copyFromRealm(updatedDevice))
            }

            val voiceDevices = getVoiceDevices()
            val i = voiceDevices.indexOfFirst { it.macAddress == macAddress }
            // If the MAC is absent from the list, indexOfFirst gives -1; if there is no
            // subscriber, nothing is emitted.
            updateEmitter?.onNext(i)
        }
    }

    override fun updateBrokenBond(macAddress: String, isBroken: Boolean) {
        logging("Broken bond for voice device " + macAddress)
        Realm.getInstance(realmConfiguration).use {
            it.executeTransaction { realm ->
                realm.deviceFromMac(macAddress)?.apply {
                    brokenBond = isBroken
                }
            }
        }
    }

    /**
     * True if at least one stored device has its bond flagged as broken.
     */
    override fun hasBrokenBond(): Boolean {
        Realm.getInstance(realmConfiguration).use {
            return it.where(BriretoVoiceDevice::class.java)
                    .equalTo("brokenBond", true)
                    .count() > 0
        }
    }

    /**
     * Returns the MAC of the first device with a broken bond, or null when none has one.
     */
    override fun macWithBrokenBond(): String? {
        Realm.getInstance(realmConfiguration).use {
            it.where(BriretoVoiceDevice::class.java)
                    .equalTo("brokenBond", true).apply {
                        return if (count() > 0) {
                            return findFirst()?.macAddress
                        } else {
                            null
                        }
                    }
        }
    }

    /**
     * An unknown MAC is ignored; listeners hear of a new count only when a device was actually
     * deleted.
     */
    override fun removeVoiceDevice(macAddress: String) {
        logging("Remove voice device: $macAddress")
        Realm.getInstance(realmConfiguration).use {
            it.deviceFromMac(macAddress)?.let { d ->
                it.executeTransaction {
                    d.deleteFromRealm()
                    notifyListenersListChanged()
                }
            }
        }
    }

    /**
     * Runs the count query once per emitter, each time through its own Realm instance.
     */
    private fun notifyListenersListChanged() {
        emitters.forEach { it.onNext(getDeviceCount()) }
    }

    /**
     * Prints the prefixed message locally but sends the unprefixed message to the crash logger.
     */
    private fun logging(message: String) {
        val finalMessage = "VOICE MANAGE: $message"
        println(finalMessage)
        BriretoCrashLogger.logMessageToServerTracker(message)
    }
}
