/*
 * Manages the link between the app and one or more BLE voice devices, keeps the chosen device and
 * its last known state in SharedPreferences, and writes the results of audio transfers into the
 * Realm current trip. setListener stores the tracking flag and then assigns voiceListener, whose
 * setter checks the adapter state and calls connect for the stored device. connect either races
 * every inventory device or connects to one address; once connected and the MTU is negotiated,
 * SendDeviceCommandsTask runs on a new thread, and handleTrip and getDeviceStatus do blocking GATT
 * reads and writes. Connection errors go to processConnectionError, which may schedule a reconnect
 * one second later.
 */
package com.brireto.taxbotvoice.ble

import android.content.SharedPreferences

import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.exceptions.BleGattException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import com.brireto.application.BriretoApplication
import com.brireto.library.BriretoCrashLogger
import com.brireto.realm.CurrentTrip
import com.brireto.server.API
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.DataTransferObservable
import com.brireto.taxbotvoice.DeviceBondStatus
import com.brireto.taxbotvoice.FirmwareInfoApi
import com.brireto.taxbotvoice.FirmwareVersionResponse
import com.brireto.taxbotvoice.VoiceDeviceInventory
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.VoiceScanResult
import com.brireto.trip.providers.CurrentTripProvider

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.concurrent.thread
import kotlin.io.use
import kotlin.text.Charsets

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Serves both VoiceManageBleClient and BriretoVoiceManager. Building it subscribes to adapter
 * state changes and sends the latest-firmware request at once, before any listener exists.
 * filePath is the folder that getFile writes .wav files into.
 */
internal class VoiceManageImpl(internal val rxBleClient: RxBleClient,
                               private val prefs: SharedPreferences,
                               firmwareApi: FirmwareInfoApi,
                               private val realmConfiguration: RealmConfiguration,
                               override val inventory: VoiceDeviceInventory,
                               private val filePath: String
) : VoiceManageBleClient, BriretoVoiceManager {

    /**
     * Address of the live connection target, which is separate from the persisted selection in
     * selectedDevice. An empty value means stopped. The reconnect timers read it only when they
     * fire, so a disconnect() that runs before then turns the retry into a stop.
     */
    internal var macAddress: String = ""
    /**
     * Holds the connection and transfer-setup subscriptions. It is cleared rather than disposed,
     * so later connects can still add to it.
     */
    internal var compositeDisposable = CompositeDisposable()
    private val bleStateDisposable = CompositeDisposable()

    private val gson = API.getInstance().gson

    /**
     * Preference key for the selected device address; deviceStateKey holds the device state as
     * Gson JSON.
     */
    private val deviceAddressKey = "com.brireto.DEVICE_ADDRESS"
    private val deviceStateKey = "voice_device_state"

    /**
     * Persisted device choice, loaded in init and changed only through setDevice.
     */
    private var selectedDevice = ""

    /**
     * Starts as READY and changes only through the state-change stream in init. Until a change
     * arrives, checkBleState sees READY even if the adapter is off.
     */
    private var bleState = RxBleClient.State.READY

    /**
     * updateData stays null until upgradeFirmware is called. processConnectionError retries after
     * a GATT error only while it is set.
     */
    internal var firmwareState =
            FirmwareUpdateState(
                    updateFirmware = false,
                    updating = false,
                    updateData = null,
                    progress = 0
            )


    /**
     * Set by unPair() and reset to false by cleanUp().
     */
    internal var unPair = false

    /**
     * Addresses are added only when the inventory holds more than one device, and each address is
     * added once. Nothing in this class clears the list.
     */
    private val attemptedConnections = mutableListOf<String>()

    private val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build()

    /**
     * Scans return only devices that advertise the voice service UUID.
     */
    private val scanFilter = ScanFilter.Builder().setServiceUuid(VoiceServiceId.serviceId).build()

    init {
        rxBleClient.observeStateChanges()
                .subscribeBy(
                        onError = { Timber.e(it) },
                        onNext = { bleState = it }
                )
                .addTo(bleStateDisposable)
        selectedDevice = prefs.getString(deviceAddressKey, "") ?: ""
        // Sent once per instance. On success the version is written into the stored device state
        // through updateDeviceState. If the listener is not set yet, the state is only persisted,
        // and setListener delivers it later.
        firmwareApi.getLatestVersion().enqueue(object : Callback<FirmwareVersionResponse> {
            override fun onResponse(call: Call<FirmwareVersionResponse>, response: Response<FirmwareVersionResponse>) {
                Timber.d("FIRMWARE RESPONSE SUCCESS ${response.isSuccessful}")
                if (response.isSuccessful) {
                    val latestVersion = response.body()!!.getLatestVersion()
                    val state = getLastDeviceState()
                    state.latestFirmware = latestVersion
                    logging("VERSION $latestVersion")
                    logging("DEVICE STATE: ${state.latestFirmware}")
                    updateDeviceState(state)
                } else {
                    // An unsuccessful HTTP response and a network failure are reported as the same
                    // error, and only if a listener is set.
                    voiceListener?.onError(VoiceError.FIRMWARE_VERSION_REQUEST_ERROR)
                }
            }

            override fun onFailure(call: Call<FirmwareVersionResponse>, t: Throwable) {
                voiceListener?.onError(VoiceError.FIRMWARE_VERSION_REQUEST_ERROR)
            }
        })
    }


    //api

    internal var voiceListener: BriretoVoice.TBVoiceListener? = null
        /**
         * The setter is private and only setListener assigns it. Each assignment, even of the same
         * listener, checks the adapter again and starts a bond-checked connect to the stored
         * device. createConnectionArgs chooses the MTU from bleTransferIssueDetected.
         */
        private set(value) {
            field = value
            // Start initial actions when listener is set
            checkBleState(bleState)
            //check device
            if (selectedDevice.isNotEmpty()) {
                notify("Connect Voice Device", "Mac address ${createConnectionArgs(selectedDevice).macAddress}")
                connect(createConnectionArgs(selectedDevice), true)
            } else {
                notify("Voice Error", "No selected device")
            }
        }

    /**
     * Each newer named scan result replaces the connection attempt to the previous one, because
     * switchMap disposes it. The stream emits a MAC once a direct (non-auto) connection is up.
     * Nothing is persisted here, so the caller has to pass that MAC to selectDevice.
     */
    override fun pairDevice() = rxBleClient.scanBleDevices(scanSettings, scanFilter)
            .filter { scanResult -> scanResult.bleDevice.name != null }
            .switchMap { scanResult ->
                scanResult.bleDevice.establishConnection(false)
                        .map { scanResult.bleDevice.macAddress }
            }

    /**
     * Persists the address and connects without a bond check.
     */
    override fun selectDevice(macAddress: String) {
        updateMacAddress(macAddress)
    }

    /**
     * Returns an empty string when no latest version has been stored yet.
     */
    override fun latestVersion(): String = getLastDeviceState().latestFirmware ?: ""

    override fun hasBrokenBond() = inventory.hasBrokenBond()

    override fun macWithBrokenBond() = inventory.macWithBrokenBond()

    override fun getCurrentBleState() = rxBleClient.state

    override fun forceClearDevice(showWarning: Boolean) {
        clearDevice(showWarning)
    }

    /**
     * Does nothing unless the adapter is READY. It only marks bonds as broken and never clears the
     * mark. Example: the inventory holds A and B, but only A is bonded, so B is flagged.
     */
    override fun checkForBrokenBonds() {
        if (rxBleClient.state == RxBleClient.State.READY) {
            val bondedDevices = rxBleClient.bondedDevices
            for (device in inventory.getVoiceDevices()) {
                if (bondedDevices.firstOrNull { bondedDevice -> bondedDevice.macAddress == device.macAddress } == null) {
                    inventory.updateBrokenBond(device.macAddress, true)
                }
            }
        }
    }

    override fun connect(connectionArgs: ConnectionArgs, checkBond: Boolean) {
        // An empty MAC address means "stop". The adapter-state subscription added in init is kept
        // apart, so bleState keeps being updated after this.
        if (connectionArgs.macAddress.isEmpty()) {
            compositeDisposable.clear()
            notify("Stop Voice", "Halt connections to voice device.")
            logging("STOP CONNECTION MAC ADDRESS EMPTY")
            return
        }
        // Assigned before the bond check, so selectedDeviceIsNotBonded flags this address. The
        // cleanUp after it calls connect with an empty address, which clears subscriptions and
        // also drops any pending tripId.
        macAddress = connectionArgs.macAddress
        // checkBond is false on the user-selection paths (selectDevice, scanAndConnect) and true
        // for reconnects and the listener start-up.
        if (!deviceIsBonded(macAddress) && checkBond) {
            selectedDeviceIsNotBonded()
            cleanUp()
            return
        }

        notify("Connect", "Connect to device: $macAddress")
        if (inventory.getVoiceDevices().size > 1 && connectionArgs.macAddress !in attemptedConnections) {
            attemptedConnections.add(connectionArgs.macAddress)
        }
        // With tracking on and several devices in the inventory, all of them are raced.
        // Otherwise only the given address is used.
        if (isTracking && inventory.getVoiceDevices().size > 1) {
            if (isTracking) {
                connectToAllDevices(connectionArgs)
            }
        } else {
            connectToCurrentDevice(connectionArgs)
        }
    }

    /**
     * Tells the listener first. The broken-bond preference is written only while tracking, and the
     * inventory entry is flagged only if the device is in it.
     */
    private fun selectedDeviceIsNotBonded() {
        voiceListener?.onBrokenBond()
        if (isTracking) {
            prefs.edit().putBoolean(EXTRA_BROKEN_BOND, true).apply()
        }
        inventory.getDevice(macAddress)?.brokenBond = true
    }

    /**
     * Matches on the exact MAC string, so a difference in case counts as not bonded.
     */
    private fun deviceIsBonded(macAddress: String): Boolean {
        return rxBleClient.bondedDevices.any { it.macAddress == macAddress }
    }

    override fun resolveBrokenBond(macAddress: String) {
        inventory.updateBrokenBond(macAddress, false)
    }

    /**
     * Uses auto-connect, then the interval step, then an MTU request. Because each stage is a
     * switchMap, a new upstream emission drops the pending MTU request. onNext receives a
     * (connection, mtu) pair, and only the connection is used.
     */
    private fun connectToCurrentDevice(connectionArgs: ConnectionArgs) {
        BriretoApplication.debugNotification("Connect Voice", "Selected device!", 3001)
        rxBleClient.getBleDevice(connectionArgs.macAddress)
                .establishConnection(true)
                .switchMap(ConnectToCurrentDeviceIntervalStep(this))
                .switchMap { connection ->
                    voiceListener?.onDeviceAddressUpdated(macAddress, true)
                    val mtu = connectionArgs.mtu
                    connection.requestMtu(mtu).toObservable()
                            .map { connection to mtu }
                }
                .subscribeBy(
                        onError = { processConnectionError(it) },
                        onNext = {
                            notify("Established Connection", "Connected to Voice Device")
                            voiceListener?.nameDevice(connectionArgs.macAddress)
                            sendDeviceCommands(it.first)
                        }
                )
                .addTo(compositeDisposable)
    }

    /**
     * Observable.amb subscribes to every inventory connection and keeps only the first one to
     * emit, disposing the rest. The doOnNext writes connectedAddress, so nameDevice gets the
     * device that actually won. Example: connect is called for A, B answers first, and
     * nameDevice(B) runs while macAddress still holds A.
     */
    private fun connectToAllDevices(connectionArgs: ConnectionArgs) {
        logging("CONNECT TO ALL DEVICES")
        BriretoApplication.debugNotification("Connect Voice", "Connect to all devices!", 3001)
        var connectedAddress = connectionArgs.macAddress
        val connections = inventory.getVoiceDevices().map { device ->
            rxBleClient.getBleDevice(device.macAddress).establishConnection(true)
                    .doOnNext { connectedAddress = device.macAddress }
        }
        Observable.amb(connections)
                .switchMap(ConnectToAllDevicesIntervalStep(this))
                .switchMap(ConnectToAllDevicesMtuStep(this, connectionArgs))
                .subscribeBy(
                        onError = {
                            processConnectionError(it)
                        },
                        onNext = {
                            voiceListener?.nameDevice(connectedAddress)
                            sendDeviceCommands(it.first)
                        }
                )
                .addTo(compositeDisposable)
    }

    /**
     * distinct keeps the first result per MAC for as long as this subscription lasts, so repeated
     * advertisements are dropped.
     */
    override fun scanForDevices() = rxBleClient.scanBleDevices(scanSettings, scanFilter)
            .filter { scanResult -> scanResult.bleDevice.name != null }
            .distinct { it.bleDevice.macAddress }// ensure unique only
            .map { scanResult ->
                VoiceScanResult(
                        name = scanResult.bleDevice.name ?: "",
                        macAddress = scanResult.bleDevice.macAddress
                )
            }

    override fun listenToState() = Observable.create<VoiceDeviceState> { }

    override fun unPair() {
        unPair = true
        // The listener receives unPairing = true, but the saved copy has it false; the in-memory flag
        // is what survives.
        updateDeviceState(
                getLastDeviceState().copy(
                        unPairing = true
                )
        )
    }

    /**
     * startWith makes each subscriber get the current state at once, followed by later changes.
     */
    override fun observeBluetoothState() = rxBleClient.observeStateChanges().startWith(rxBleClient.state)!!

    /**
     * macAddress is emptied before clearing, so any reconnect timer already scheduled stops
     * instead of retrying. selectedDevice is left as it is, so the next listener assignment
     * reconnects to it.
     */
    override fun disconnect() {
        macAddress = ""
        logging("PROGRESS disconnect")
        compositeDisposable.clear()
    }

    /**
     * take(1) uses the first named device found. Persisting and connecting happen inside map, so
     * every subscription repeats them.
     */
    override fun scanAndConnect(): Observable<String> {
        logging("SCAN AND CONNECT")
        return scanForDevices()
                .take(1)
                .map { scanResult ->

                    updateMacAddress(scanResult.macAddress)
                    scanResult.macAddress
                }
    }

    /**
     * Persists and reports the address first, then connects without a bond check.
     */
    private fun updateMacAddress(macAddress: String) {
        logging("UPDATE MAC ADDRESS $macAddress")
        setDevice(macAddress)
        connect(createConnectionArgs(macAddress), false)
    }

    override fun currentDevice() = selectedDevice

    /**
     * isTracking must be set before voiceListener, because the setter runs connect, which reads
     * isTracking. The setter's connect starts before the stored state and address are sent to the
     * listener.
     */
    override fun setListener(listener: BriretoVoice.TBVoiceListener, isTracking: Boolean) {
        this.isTracking = isTracking
        voiceListener = listener
        val state = getLastDeviceState()
        voiceListener?.onDeviceStateUpdate(state)
        voiceListener?.onDeviceAddressUpdated(selectedDevice, rxBleClient.bondedDevices.map { it.macAddress }.contains(selectedDevice))
    }

    /**
     * Only records the update bytes and reports the new state. Nothing is written to the device
     * here.
     */
    override fun upgradeFirmware(updateData: ByteArray) {
        firmwareState = firmwareState.copy(updateFirmware = true, updateData = updateData)
        voiceListener?.onFirmwareUpdateProgress(firmwareState)
    }

    /**
     * Blocking write on the caller's thread. It is reached from getDeviceStatus's worker thread,
     * then clearDevice(true) tells the listener with a warning.
     */
    private fun confirmBondCleared(connection: RxBleConnection?) {
        connection?.writeCharacteristic(BriretoVoiceIds.bondStatusId, byteArrayOf(3))?.blockingGet()
        clearDevice(true)
    }


    //voice manage supplemental functions
    override fun cleanUp() {
        connect(createConnectionArgs(""), true)
        unPair = false
        tripId = null
    }

    /**
     * Captures the live macAddress for the callback; setDevice("") clears only the persisted
     * selection. latestFirmware is reset to "" rather than null, so the merge does not restore the
     * old value. Example: stored "1.2" becomes "".
     */
    internal fun clearDevice(showWarning: Boolean) {
        val oldMacAddress = macAddress
        setDevice("")
        updateDeviceState(VoiceDeviceState(
                battery = 0,
                firmware = "",
                latestFirmware = "",
                bondStatus = null,
                unPairing = false
        ))
        voiceListener?.onBondCleared(oldMacAddress, showWarning)
    }

    private fun saveDeviceState(newState: VoiceDeviceState) {
        // unPairing is never persisted; it is always saved as false.
        prefs.edit().putString(deviceStateKey, gson.toJson(mergePreviousWithNewState(newState).copy(unPairing = false))).apply()
    }

    /**
     * Only latestFirmware is carried over, and only when the new value is null. Example: old "1.2"
     * with new null gives "1.2"; new "" stays "". Every other field comes from newState.
     */
    private fun mergePreviousWithNewState(newState: VoiceDeviceState): VoiceDeviceState {
        val oldState = getLastDeviceState()
        return when {
            (newState.latestFirmware == null && oldState.latestFirmware != null) -> newState.copy(latestFirmware = oldState.latestFirmware)
            else -> newState
        }
    }

    /**
     * Persists the merged state but hands the listener the unmerged newState. The listener may
     * therefore see a null latestFirmware while the stored copy keeps the old one.
     */
    internal fun updateDeviceState(newState: VoiceDeviceState) {
        Timber.d("UPDATE DEVICE STATE: $newState")
        saveDeviceState(newState)
        voiceListener?.onDeviceStateUpdate(newState)
    }

    /**
     * Stored JSON is decoded with unPairing forced to false. With nothing stored, latestFirmware is
     * null, so the merge cannot carry over a value.
     */
    internal fun getLastDeviceState(): VoiceDeviceState = when ((prefs.getString(deviceStateKey, "") ?: "").isNotEmpty()) {
        true -> gson.fromJson(prefs.getString(deviceStateKey, ""), VoiceDeviceState::class.java).copy(unPairing = false)
        else -> VoiceDeviceState(battery = 0, firmware = "", latestFirmware = null)
    }

    /**
     * Only non-READY states reach the listener; READY is never reported from here.
     */
    private fun checkBleState(state: RxBleClient.State) {
        if (state != RxBleClient.State.READY) {
            voiceListener?.onNeedBleErrorResolved(state)
        }
    }

    /**
     * An empty address clears the selection. The bonded flag is computed from the adapter's
     * current bond list on every call.
     */
    private fun setDevice(macAddress: String) {
        prefs.edit().putString(deviceAddressKey, macAddress).apply()
        selectedDevice = macAddress
        voiceListener?.onDeviceAddressUpdated(
                macAddress,
                rxBleClient.bondedDevices.map { it.macAddress }.contains(macAddress)
        )
    }

    /**
     * A null connection is ignored. Each call starts a new plain thread, so the task's blocking
     * GATT calls stay off the Rx callback thread.
     */
    private fun sendDeviceCommands(connection: RxBleConnection?) {
        if (connection == null) {
            return
        }

        thread(
                block = SendDeviceCommandsTask(this, connection)
        )
    }

    private var audioFile: File? = null
    /**
     * Path is filePath/<tripId>.wav. Example: tripId "abc" gives filePath/abc.wav. The file is
     * also kept in audioFile.
     */
    internal fun getFile(tripId: String): File {
        audioFile = File("$filePath/$tripId.wav")
        return audioFile as File
    }

    /**
     * Does nothing when tripId is null. For a non-empty id, it reads the device's tracking id with
     * a blocking call: if that id differs, the trip id is written before the transfer starts; if
     * it matches, the transfer starts straight away. For an empty id, that empty id is written and
     * tripId is reset. These subscriptions are not added to compositeDisposable, so a stop does
     * not cancel them.
     */
    internal fun handleTrip(connection: RxBleConnection, initialState: AudioTransferState) {
        tripId?.let { safeId ->
            if (safeId.isNotEmpty()) {
                val deviceId: String = connection.readCharacteristic(BriretoVoiceIds.trackingId).blockingGet().toString(Charsets.UTF_8)
                if (deviceId != safeId) {
                    connection.writeCharacteristic(BriretoVoiceIds.trackingId, safeId.toByteArray())
                            .toObservable()
                            .switchMap {
                                DataTransferObservable(connection, initialState).run { Observable.create(this) }
                            }
                            .subscribeBy(
                                    onError = { Timber.e(it) },
                                    onNext = { processTransferState(it) }
                            )
                } else {
                    DataTransferObservable(connection, initialState).run { Observable.create(this) }
                            .subscribeBy(
                                    onError = { Timber.e(it) },
                                    onNext = { processTransferState(it) }
                            )
                }
            } else {
                connection.writeCharacteristic(BriretoVoiceIds.trackingId, safeId.toByteArray())
                        .subscribeBy(onError = { Timber.e(it) })

                tripId = null
            }
        }
    }

    /**
     * Transfer states with any other classification are dropped, listener updates included.
     */
    private fun processTransferState(it: AudioTransferState) {
        when (it.classification) {
            AudioTransferState.Classification.BUSINESS -> {
                handleBusiness(it)
            }
            AudioTransferState.Classification.PERSONAL -> {
                handlePersonal(it)
            }
            else -> {
                //do nothing
            }
        }
    }

    /**
     * Every progress update goes to the listener. The Realm write is guarded, so only the first
     * one is stored. At progress 1 or more, the audio bytes (if any) go to CurrentTripProvider,
     * the voice id is saved, focus is released, and tripId and the flag are reset for the next
     * trip.
     */
    private fun handleBusiness(it: AudioTransferState) {
        saveClassificationToCurrentTrip(it.classification)
        voiceListener?.onTransferStateUpdate(it)
        voiceListener?.onRequestAudioFocus()
        if (it.progress >= 1f) {
            if(it.bytes != null){
                CurrentTripProvider.setAudioBytes(it.bytes)
            }
            updateCurrentFile(it)
            saveVoiceIdToCurrentTrip(tripId!!)
            voiceListener?.onReleaseAudioFocus()
            tripId = null
            classificationSet = false
        }
    }

    /**
     * A personal trip has no audio to keep, so the trip id is dropped at once.
     */
    private fun handlePersonal(it: AudioTransferState) {
        saveClassificationToCurrentTrip(it.classification)
        tripId = null
        classificationSet = false
    }

    /**
     * true stores PERSONAL and false stores BUSINESS, both through the same once-per-trip guard.
     */
    override fun setPersonal(isPersonal: Boolean) {
        when (isPersonal) {
            true -> AudioTransferState.Classification.PERSONAL
            else -> AudioTransferState.Classification.BUSINESS
        }.run { saveClassificationToCurrentTrip(this) }
    }

    override fun setPurpose(purpose: String) {
        savePurposeToCurrentTrip(purpose)
    }

    override fun resetTrip() {
        //do nothing
    }

    /**
     * A missing current trip makes the !! throw inside the try, so the write is rolled back in
     * finally. After a commit, isInTransaction is false and finally does nothing. use closes the
     * Realm instance.
     */
    private fun savePurposeToCurrentTrip(purpose: String) {
        Realm.getInstance(realmConfiguration).use { realm ->
            realm.beginTransaction()
            try {
                getCurrentTrip(realm, "Current trip null when setting voice classification")!!.description = purpose
                realm.commitTransaction()
            } catch (e: Exception) {
                logging("EXCEPTION OCCURRED WHEN ATTEMPTING TO CLASSIFY TRIP")
            } finally {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
            }
        }
    }

    private var classificationSet : Boolean = false
    private fun saveClassificationToCurrentTrip(classification: AudioTransferState.Classification) {
        Timber.v("CLASSIFICATION SET $classificationSet")
        // Only the first classification per trip is stored. A finished business transfer or a
        // personal classification resets the flag; setPersonal leaves it set.
        if(classificationSet) return
        // The enum ordinal is what gets stored, so reordering Classification changes the meaning
        // of values already saved.
        logging("Classify ${classification.ordinal}")
        Realm.getInstance(realmConfiguration).use { realm ->
            realm.beginTransaction()
            try {
                getCurrentTrip(
                        realm,
                        "Current trip null when setting voice classification")!!.voiceClassification = classification.ordinal
                classificationSet = true
                realm.commitTransaction()
            } catch (e: Exception) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                logging("EXCEPTION OCCURRED WHEN ATTEMPTING TO CLASSIFY TRIP")
            }
        }
    }

    /**
     * Safety net to see if current trip should exist
     */
    private fun getCurrentTrip(realm: Realm, errorMessage: String): CurrentTrip? {
        // Takes the first CurrentTrip and assumes there is at most one. When none exists, the
        // error is logged and null is returned, and the callers' !! then throws inside their try
        // blocks.
        val currentTrip = realm.where(CurrentTrip::class.java).findFirst()
        if (currentTrip == null) {
            val exception = RuntimeException(errorMessage)
            BriretoCrashLogger.logException(exception)
        }
        return currentTrip
    }


    /**
     * Stores the transfer's trip id on the current trip. A failure is rolled back and sent to the
     * crash logger.
     */
    private fun saveVoiceIdToCurrentTrip(tripId: String) {
        Realm.getInstance(realmConfiguration).use { realm ->
            realm.beginTransaction()
            try {
                getCurrentTrip(realm, "Current trip null when setting voice id")!!.voiceId = tripId
                realm.commitTransaction()
            } catch (ex: Exception) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                BriretoCrashLogger.logException(ex)
                logging("Exception when attempting to classify trip")
            }
        }
    }


    /**
     * Runs on a new thread because every read blocks. The order is firmware (write, then read),
     * battery, then bond status. On SHOULD_CLEAR_BOND, clearDevice saves a zeroed state first, and
     * this thread then saves its own state last with NOT_BONDED, battery 0 and the latestFirmware
     * read at the start.
     */
    internal fun getDeviceStatus(connection: RxBleConnection) {
        logging("BLE CONNECT get device status")
        thread {
            logging("GET BATTERY AND FIRMWARE")
            var state = getLastDeviceState()
            val firmwareVersion = getDeviceFirmware(connection)
            val batteryLvl = getDeviceBatteryLevel(connection)
            logging("BATTERY LVL: $batteryLvl")
            state = state.copy(battery = batteryLvl, firmware = firmwareVersion)
            lastBatteryFirmwareUpdate = System.currentTimeMillis()
            val bondStatus = getBondStatus(connection)
            logging("BOND STATUS $bondStatus")
            if (bondStatus == DeviceBondStatus.SHOULD_CLEAR_BOND) {
                setDevice("")
                confirmBondCleared(connection)
                state = state.copy(battery = 0, firmware = "", bondStatus = DeviceBondStatus.NOT_BONDED)
            }
            // In every other case, the status is stored exactly as read.
            if (bondStatus != DeviceBondStatus.SHOULD_CLEAR_BOND) state = state.copy(bondStatus = bondStatus)
            // lastSeen is stamped on every status read, whatever the bond result.
            state.lastSeen = System.currentTimeMillis()
            updateDeviceState(state)
        }
    }

    private var lastBatteryFirmwareUpdate: Long = 0

    /**
     * An empty or missing read gives 0. Otherwise the first byte is taken as a signed Byte, so the
     * result ranges from -128 to 127.
     */
    private fun getDeviceBatteryLevel(connection: RxBleConnection?): Int {
        val batteryBytes = connection?.readCharacteristic(BriretoVoiceIds.batteryId)?.blockingGet() ?: byteArrayOf()
        return when (batteryBytes.isNotEmpty()) {
            true -> batteryBytes.first().toInt()
            else -> 0
        }
    }

    /**
     * Writes a request byte to dataId, then reads the reply from the same characteristic. Quotes
     * and "fw" are stripped and the rest trimmed. Example: "\"fw 1.0.3\"" becomes "1.0.3".
     */
    private fun getDeviceFirmware(connection: RxBleConnection?): String {
        connection?.writeCharacteristic(BriretoVoiceIds.dataId, byteArrayOf(34))?.blockingGet()
        val firmwareBytes = connection?.readCharacteristic(BriretoVoiceIds.dataId)?.blockingGet() ?: byteArrayOf()
        return when (firmwareBytes.isNotEmpty()) {
            true -> {
                val firmware = firmwareBytes.toString(Charsets.UTF_8).replace("\"", "").replace("fw", "").trim()
                firmware

            }
            else -> ""
        }
    }


    /**
     * Set by GATT errors during a firmware update and cleared by clearBleIssueDetected. While it
     * is true, createConnectionArgs uses MTU 23.
     */
    private var bleTransferIssueDetected = false

    /**
     * A null connection falls back to a single zero byte, and an empty read returns NOT_BONDED.
     * The when only logs, and NOT_BONDED is also sent to the crash logger. The first byte is
     * decoded a second time for the return value.
     */
    private fun getBondStatus(connection: RxBleConnection?): DeviceBondStatus {
        val bondStatusBytes = connection?.readCharacteristic(BriretoVoiceIds.bondStatusId)?.blockingGet() ?: byteArrayOf(0)
        if (bondStatusBytes.isEmpty()) {
            return DeviceBondStatus.NOT_BONDED
        }

        when (val state = DeviceBondStatus.bondStatus(bondStatusBytes.first())) {
            DeviceBondStatus.NOT_BONDED -> {
                logging("NOT BONDED")
                BriretoCrashLogger.logException(RuntimeException("Bond status from device is NOT BONDED"))
            }
            DeviceBondStatus.BONDED -> {
                //nothing needs to be done
                logging("BONDED")
            }
            DeviceBondStatus.SHOULD_CLEAR_BOND -> {
                logging("SHOULD CLEAR BOND")
            }
            DeviceBondStatus.CLEAR_BOND_CONFIRMED -> {
                logging("CLEAR BOND CONFIRMED")
            }
        }
        return bondStatusBytes.first().let { b ->
            DeviceBondStatus.bondStatus(b)
        }
    }

    /**
     * A disconnect whose message names GATT_CONN_TERMINATE_PEER_USER is not retried. Other
     * disconnects reconnect after 1 s with ConnectionArgs' own default MTU. GATT errors retry only
     * while update data is pending, and they use MTU 23. Any other error is only logged. Each
     * retry makes a new Timer and checks the bond.
     */
    private fun processConnectionError(throwable: Throwable) {
        logging(throwable.toString())
        when (throwable) {
            is BleDisconnectedException -> {
                if (throwable.message?.contains("GATT_CONN_TERMINATE_PEER_USER") == true) {
                    notify("Connection Error", "Message contains terminate peer user")
                } else {
                    notify("Connection Disconnected", "Reconnect to voice")
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            connect(
                                    connectionArgs = ConnectionArgs(
                                            macAddress = macAddress
                                    ),
                                    checkBond = true
                            )
                        }
                    }, 1_000)
                }
            }
            is BleGattException -> {
                if (firmwareState.updateData != null) {
                    cacheBleIssueDetected()
                    voiceListener?.onBleCommunicationIssue()
                    notify("Connection Error", "Ble communication issue.")
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            connect(
                                    connectionArgs = ConnectionArgs(
                                            macAddress = macAddress,
                                            mtu = 23
                                    ),
                                    checkBond = true
                            )
                        }
                    }, 1_000)
                }
            }
        }
    }

    private fun cacheBleIssueDetected() {
        bleTransferIssueDetected = true
    }

    internal fun clearBleIssueDetected() {
        bleTransferIssueDetected = false
    }

    /**
     * Example: after a GATT issue during an update, createConnectionArgs("X") gives mtu 23.
     * Otherwise it gives DEFAULT_MTU (517).
     */
    private fun createConnectionArgs(macAddress: String): ConnectionArgs {
        return ConnectionArgs(
                macAddress = macAddress,
                mtu = when (bleTransferIssueDetected) {
                    true -> 23
                    else -> DEFAULT_MTU
                }
        )
    }

    /**
     * Only posts a debug notification with the file path. Nothing is stored.
     */
    private fun updateCurrentFile(it: AudioTransferState) {
        BriretoApplication.debugNotification("Audio File", "Path ${it.file?.path}", UUID.randomUUID().hashCode())
    }

    /**
     * Set by startTrip and read by handleTrip. It is cleared when a business transfer finishes, on
     * a personal classification, after an empty id is written, and by cleanUp.
     */
    internal var tripId: String? = null

    /**
     * Set only by setListener. It decides whether connect races all devices and whether a broken
     * bond is written to preferences.
     */
    private var isTracking: Boolean = false

    /**
     * A random notification id keeps each message separate instead of replacing the last one.
     */
    private fun notify(title: String, message: String) {
        BriretoApplication.voiceInfo(title, message, UUID.randomUUID().hashCode())
    }

    /**
     * Only records the id. The transfer starts when handleTrip later runs with a live connection.
     */
    override fun startTrip(tripId: String) {
        this.tripId = tripId
        notify("START TRIP", "start trip called in voice manager")
        logging("Start trip: ${tripId}")
    }

    /**
     * Every message goes both to Timber and to the crash logger's server tracker.
     */
    internal fun logging(message: String) {
        Timber.d("""VOICE MANAGE: $message""")
        BriretoCrashLogger.logMessageToServerTracker(message)
    }

    companion object {
        const val DEFAULT_MTU = 517
        /**
         * Preference flag for a broken bond, written only while tracking.
         */
        private const val EXTRA_BROKEN_BOND = "com.brireto.voice.BROKEN_BOND"

    }
}
