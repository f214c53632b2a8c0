/*
 * Connects a voice-device pairing screen to a BLE manager and a local device inventory. View
 * actions such as scanning, selecting, naming, unpairing and firmware upgrade go to the manager.
 * Manager callbacks come back through a listener object, which updates one shared state object and
 * pushes it to the view. The view is held weakly, so every call to it is skipped once it has been
 * collected. Construction registers the listener and starts observing the inventory, and cleanUp
 * ends those subscriptions and resets the state.
 */
package com.brireto.taxbotvoice.ui

import android.bluetooth.BluetoothDevice

import com.polidea.rxandroidble2.RxBleClient
import com.brireto.taxbotvoice.AudioTransferState
import com.brireto.taxbotvoice.FirmwareBinaryResponse
import com.brireto.taxbotvoice.FirmwareInfoApi
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.taxbotvoice.VoiceDeviceInventory
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.BriretoVoice
import com.brireto.taxbotvoice.ble.BriretoVoiceManager
import com.brireto.taxbotvoice.ble.VoiceError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class VoicePairPresenter(private val briretoVoice: BriretoVoiceManager, private val voiceDeviceInventory: VoiceDeviceInventory, view: BriretoVoicePair.View, private val firmwareInfoApi: FirmwareInfoApi, private val tokenString: String) : BriretoVoicePair.Presenter {

  /**
   * A weak reference lets the view be garbage-collected while asynchronous callbacks still hold
   * this presenter. Every use goes through get() and does nothing when the view is gone.
   */
  val viewRef = WeakReference(view)
  private var devicesDisposable: Disposable? = null
  private var scanDisposable: Disposable? = null
  private var updateFirmware = ""
  private var getFirmwareDisposable: Disposable? = null

  /**
   * One mutable state object is shared by the listener callbacks and the presenter methods, and
   * each change is followed by a push of this same instance to the view. cleanUp replaces it with
   * a fresh one.
   */
  private var state = BriretoVoiceState()

  private val voiceListener = object : BriretoVoice.TBVoiceListener {
    // The cleared address leaves the inventory. If other devices remain, the first one becomes
    // selected and shown; otherwise the view gets an empty default device.
    override fun onBondCleared(address: String, showWarning: Boolean) {
      viewRef.get()?.onBondCleared(showWarning)
      voiceDeviceInventory.removeVoiceDevice(address)
      if (!voiceDeviceInventory.getVoiceDevices().isEmpty()) {
        val unClearedDevice = voiceDeviceInventory.getVoiceDevices().first()
        selectDevice(unClearedDevice.macAddress)
        viewRef.get()?.onDeviceUpdated(unClearedDevice)
      } else
        viewRef.get()?.onDeviceUpdated(BriretoVoiceDevice())
    }

    override fun nameDevice(address: String) {
      // An unknown address is first added with an empty name so it can be fetched. The view is
      // asked for a name only when the stored name is empty, so named devices are never prompted.
      var device = voiceDeviceInventory.getDevice(address)
      if (device == null) {
        voiceDeviceInventory.addVoiceDevice(address, "")
        device = voiceDeviceInventory.getDevice(address)
      }
      device?.apply {
        if (name != null && name.isEmpty()) {
          viewRef.get()?.onNameDevice(this)
        }
      }
    }

    override fun onRequestAudioFocus() {
    }

    override fun onNeedBleErrorResolved(errorState: RxBleClient.State) {
      viewRef.get()?.processBleState(errorState)
    }

    override fun onTransferStateUpdate(transferState: AudioTransferState) {
      // Delete the local audio file once the transfer is complete (progress is a 0-1 fraction)
      if (transferState.progress >= 1f) {
        transferState.file?.delete()
      }
    }

    override fun onReleaseAudioFocus() {
    }

    override fun onDeviceAddressUpdated(deviceAddress: String, bonded: Boolean) {
      // Only bonded addresses are adopted; an unbonded update leaves the state unchanged.
      if (bonded) {
        state.deviceAddress = deviceAddress
        state.connecting = false
        notifyViewOfStateChange()
      }
    }

    override fun onBrokenBond() {
    }

    override fun onBleCommunicationIssue() {
      viewRef.get()?.onBleCommunicationIssue()
    }

    override fun onFirmwareUpdateProgress(updateState: FirmwareUpdateState) {
      viewRef.get()?.onFirmwareProgress(updateState)
    }

    override fun onDeviceStateUpdate(state: VoiceDeviceState) {
      // Any device state update ends the unpairing flag set by unPairVoiceDevice. A lastSeen of
      // zero or less keeps the previous text; otherwise it becomes month, day and 12-hour time
      // with an AM/PM marker in the default locale.
      this@VoicePairPresenter.state.unpairing = false
      if (state.lastSeen > 0) this@VoicePairPresenter.state.lastSeen = SimpleDateFormat("MMM dd hh:mm a", Locale.getDefault()).format(Date(state.lastSeen))
      notifyViewOfStateChange()
      updateFirmware = state.latestFirmware ?: ""
      viewRef.get()?.onDeviceStateUpdate(state)
    }

    override fun onError(error: VoiceError) {
      Timber.d("ERROR!!! $error")
    }
  }

  /**
   * The listener is registered before the first state push so manager callbacks reach this
   * presenter. The broken-bond check runs last, and it prompts for repair only when the manager
   * supplies a MAC address.
   */
  init {
    state.deviceAddress = briretoVoice.currentDevice()
    briretoVoice.setListener(voiceListener, false)
    notifyViewOfStateChange()
    if (state.deviceAddress.isNotEmpty()) {
      voiceDeviceInventory.getDevice(state.deviceAddress)?.let {
        viewRef.get()?.onDeviceUpdated(it)
      }
    }
    observeVoiceDevices()
    checkBleStatus()
    if (briretoVoice.hasBrokenBond()) {
      val brokenBond = briretoVoice.macWithBrokenBond()
      if (brokenBond != null)
        viewRef.get()?.onBondRepairNeeded(brokenBond)
    }
  }

  override fun requestCurrentDevice() {
    if (state.deviceAddress.isNotEmpty()) {
      voiceDeviceInventory.getDevice(state.deviceAddress)?.let {
        viewRef.get()?.onDeviceUpdated(it)
      }
    }
  }

  override fun forceClearDevice(showClearBondWarning:Boolean) {
    this.briretoVoice.forceClearDevice(showClearBondWarning)
  }

  override fun brokenBondResolved(macAddress: String) {
    this.briretoVoice.resolveBrokenBond(macAddress)
  }

  override fun clearError() {
    state.error = null
    notifyViewOfStateChange()
  }

  /**
   * The manager switches devices first; the view is updated only if the inventory knows the
   * address.
   */
  override fun selectDevice(macAddress: String) {
    briretoVoice.selectDevice(macAddress)
    voiceDeviceInventory.getDevice(macAddress)?.let {
      viewRef.get()?.onDeviceUpdated(it)
    }
  }

  private fun observeVoiceDevices() {
    // startWith emits the current list at once, so the view is filled on subscribe. Each
    // size-change emission re-reads the full list instead of using the emitted value, and delivery
    // is on the main thread.
    devicesDisposable = voiceDeviceInventory.getDevicesSizeUpdated()
      .map { voiceDeviceInventory.getVoiceDevices() }
      .startWith(voiceDeviceInventory.getVoiceDevices())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { voiceDevices -> viewRef.get()?.onDeviceListUpdated(voiceDevices) }
  }

  override fun currentDevice(): BriretoVoiceDevice {
    // A non-empty address missing from the inventory is added with an empty name as a side effect.
    // An empty address returns a default device without touching the inventory.
    if (voiceDeviceInventory.getDevice(state.deviceAddress) == null && state.deviceAddress.isNotEmpty()) voiceDeviceInventory.addVoiceDevice(state.deviceAddress, "")
    return voiceDeviceInventory.getDevice(state.deviceAddress) ?: BriretoVoiceDevice()
  }

  override fun nameDevice(voiceDevice: BriretoVoiceDevice, name: String) {
    voiceDeviceInventory.nameVoiceDevice(voiceDevice.macAddress, name)
    voiceDeviceInventory.getDevice(voiceDevice.macAddress)?.let {
      viewRef.get()?.onDeviceUpdated(it)
    }
  }

  override fun testRecord() {
    // The trip id is the epoch time in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
    briretoVoice.startTrip((System.currentTimeMillis() / 1000).toString())
  }

  override fun scanAndConnect() {
    // When the adapter is not READY, no scan starts, and the view hears of it only for the four
    // states checkBleStatus reports.
    if (briretoVoice.getCurrentBleState() != RxBleClient.State.READY) {
      checkBleStatus()
      return
    }
    state.connecting = true
    state.deviceAddress = ""
    notifyViewOfStateChange()
    // Any earlier scan is disposed first, so only one scan subscription is live. On error the
    // connecting flag ends and the address stays empty.
    scanDisposable?.dispose()
    scanDisposable = briretoVoice.scanAndConnect()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeBy(
        onNext = { address ->
          state.deviceAddress = address
          if (voiceDeviceInventory.getDevice(address)?.name.isNullOrEmpty()) {
            // A device that is new or still has no name is named "Brireto-Autobot:<address>". A
            // name given earlier is kept.
            nameDevice(currentDevice(), "Brireto-Autobot:$address")
          }
          notifyViewOfStateChange()
        },
        onError = {
          state.connecting = false
          notifyViewOfStateChange()
        }
      )
  }


  private fun checkBleStatus() {
    val bleClientState = briretoVoice.getCurrentBleState()
    // Only these four states reach the view; any other non-ready state is passed over silently.
    if (bleClientState == RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED ||
      bleClientState == RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED ||
      bleClientState == RxBleClient.State.BLUETOOTH_NOT_ENABLED ||
      bleClientState == RxBleClient.State.BLUETOOTH_NOT_AVAILABLE
    ) {
      viewRef.get()?.processBleState(bleClientState)
    }
  }

  override fun bondStateChange(bondState: Int) {
    // Other bond states, such as bonding or none, leave the connecting flag as it is.
    if (bondState == BluetoothDevice.BOND_BONDED) {
      state.connecting = false
      notifyViewOfStateChange()
    }
  }

  override fun upgradeFirmware() {
    notifyViewOfStateChange()
    val versionKey = briretoVoice.latestVersion()
    // The request key is the manager's latest version prefixed with "fw", e.g. "12" becomes
    // "fw12". A non-success HTTP status and a network failure both report the same error to the
    // view.
    firmwareInfoApi.getFirmware(tokenString, "fw$versionKey").enqueue(object : Callback<FirmwareBinaryResponse> {
      override fun onResponse(call: Call<FirmwareBinaryResponse>, response: Response<FirmwareBinaryResponse>) {
        if (response.isSuccessful) {
          briretoVoice.upgradeFirmware(response.body()!!.decodeContent())
        } else {
          viewRef.get()?.onError(VoiceError.FIRMWARE_BINARY_REQUEST_ERROR)
        }
      }

      override fun onFailure(call: Call<FirmwareBinaryResponse>, t: Throwable) {
        viewRef.get()?.onError(VoiceError.FIRMWARE_BINARY_REQUEST_ERROR)
      }
    })
  }

  override fun unPairVoiceDevice() {
    // The flag stays true until the next device state update clears it.
    state.unpairing = true
    notifyViewOfStateChange()
    briretoVoice.unPair()
  }

  override fun cleanUp() {
    // Scan and list observation stop here. The fresh state is not pushed to the view.
    scanDisposable?.dispose()
    devicesDisposable?.dispose()
    getFirmwareDisposable?.dispose()
    state = BriretoVoiceState()
    briretoVoice.cleanUp()
  }

  private fun notifyViewOfStateChange() = viewRef.get()?.onStateUpdate(state)
}
