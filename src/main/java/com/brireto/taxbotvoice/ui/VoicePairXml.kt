/*
 * Binds a stream of voice-device states to the pairing layout and runs the Android prompts that
 * BLE use needs. setup stores the root view and subscribes to the states on the main thread, so
 * each state passes through renderState. resolveBleState turns an RxBleClient state into one of
 * four actions: a Bluetooth enable request, the location permission flow, location settings or an
 * unsupported-device dialog. The unsupported-device dialog and the location rationale dialog share
 * the dialogShowing flag, so only one of them is on screen at a time. setup must run before any
 * other member, because every other member reads xmlRoot.
 */
package com.brireto.taxbotvoice.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.material.snackbar.Snackbar
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.post
import com.beltemex.butterfly.rx.DisposeCondition
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.polidea.rxandroidble2.RxBleClient
import com.brireto.R
import com.brireto.application.getBriretoApplication
import com.brireto.misc.Request
import com.brireto.taxbotvoice.BriretoVoiceDevice
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class VoicePairXml(private val stateObs: Observable<BriretoVoiceState>) {

    /**
     * Assigned only by setup. context and activity are computed from it lazily and then cached, so
     * a later setup call with a new view keeps the first view's context.
     */
    lateinit var xmlRoot: View
    private val context by lazy { xmlRoot.context }
    private val activity by lazy { context as Activity }

    val disposeCondition: DisposeCondition by lazy { xmlRoot.removed }
    /**
     * When true, enableBlueTooth returns without launching the system enable request.
     */
    private var bluetoothDenied = false
    /**
     * Set when either dialog opens and cleared by its dismiss listener, so a repeated BLE state
     * does not stack dialogs.
     */
    private var dialogShowing = false

    /**
     * Both rationale buttons use this listener. Each dismisses the dialog first, and only the
     * positive button goes on to the system permission request.
     */
    private val rationalListener = object : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
            when (i) {
                DialogInterface.BUTTON_POSITIVE -> {
                    showLocationPermissionRequest()
                }
            }
        }
    }

    /**
     * Pairs a battery drawable with an inclusive percentage range; for example, 20 falls in 16..34
     * and maps to battery_20.
     */
    private fun getBatteryMapping(): List<Pair<Int, IntRange>> = listOf(
        R.drawable.battery_full to 90..100,
        R.drawable.battery_80 to 75..89,
        R.drawable.battery_50 to 50..74,
        R.drawable.battery_35 to 35..50,
        R.drawable.battery_20 to 16..34,
        R.drawable.battery_5 to 5..15,
        R.drawable.battery_dead to 0..4
    )

    /**
     * Inflates without a parent and without attaching, then hands the view to setup.
     */
    fun setup(dependency: ActivityAccess): View =
            setup(LayoutInflater.from(dependency.context).inflate(R.layout.new_pair_view, null, false))


    fun setup(view: View): View {
        xmlRoot = view
        // Views are touched in renderState, so results are moved to the main thread. An error is
        // printed and, by Rx rules, ends the subscription.
        val disposable = stateObs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { println("ERROR OBSERVING STATE $it") },
                        onNext = { renderState(xmlRoot, it) })
        // Disposes the subscription when the root view is removed, so state updates stop reaching
        // a detached view.
        disposable until xmlRoot.removed
        return xmlRoot
    }

    private fun renderState(view: View, state: BriretoVoiceState) {
        println("VOICE ME RENDER STATE $state")
        renderDeviceInfo(view, state)
        renderDeviceConnectionState(view, state)
        checkForName(state)
    }

    fun startFirmwareService() {

        xmlRoot.context
    }



    /**
     * States not listed, such as a ready client, need no action.
     */
    fun resolveBleState(state: RxBleClient.State) {
        when (state) {
            RxBleClient.State.BLUETOOTH_NOT_ENABLED -> enableBlueTooth()
            RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> requestLocationPermission()
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> enableLocationServices()
            RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> unsupportedDevice()
            else -> {}
        }
    }

    private fun unsupportedDevice() {
        if (dialogShowing) return

        dialogShowing = true
        AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
                .setTitle(R.string.title_unsupported_device)
                .setMessage(R.string.text_unsupported_device)
                .setOnDismissListener {
                    dialogShowing = false
                }
                .create()
                .show()
    }

    /**
     * A safe cast: if the context is not an Activity, nothing is launched. Any result returns
     * under REQUEST_ENABLE_LOCATION.
     */
    private fun enableLocationServices() {
        val locationServicesIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        val activity = context as? Activity
        activity?.startActivityForResult(locationServicesIntent, Request.REQUEST_ENABLE_LOCATION)
    }

    /**
     * Uses the lazy activity, which is a hard cast from context.
     */
    private fun enableBlueTooth() {
        if (bluetoothDenied) return

        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(enableIntent, Request.REQUEST_ENABLE_BT)
    }

    /**
     * The throwable is only logged; the user sees a generic message on the activity's content
     * view.
     */
    fun displayError(throwable: Throwable) {
        println("ME VOICE DISPLAY ERROR $throwable")
        Snackbar.make((xmlRoot.context as Activity).findViewById(android.R.id.content), R.string.error_unknown, Snackbar.LENGTH_LONG).show()
    }

    private fun requestLocationPermission() {
        if (dialogShowing) return

        // True only when the system suggests explaining the request first. Otherwise the
        // permission request is shown straight away.
        val shouldShowRationale: Boolean =
                ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.ACCESS_FINE_LOCATION)

        if (shouldShowRationale) {
            dialogShowing = true
            AlertDialog.Builder(context, R.style.BriretoTheme_Dialog)
                    .setTitle(R.string.title_location_permission)
                    .setMessage(R.string.text_location_rationale)
                    .setPositiveButton(R.string.label_ok, rationalListener)
                    .setNegativeButton(R.string.label_cancel, rationalListener)
                    .setOnDismissListener { dialogShowing = false }
                    .create()
                    .show()
        } else {
            showLocationPermissionRequest()
        }
    }

    private fun showLocationPermissionRequest() {
        ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Request.REQUEST_LOCATION_PERMISSION)
    }

    /**
     * The tag lookup keeps a second RemoveBond dialog from being added while one is already shown.
     */
    fun onBondCleared(address: String) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        if (fragmentManager.findFragmentByTag("RemoveBond") == null) {
            RemoveBondDialog().show(fragmentManager, "RemoveBond")
        }
    }

    /**
     * post defers the work. The overlay is made visible at zero alpha and then faded in to 1.
     */
    fun nameDevice(address: String) {
        post {
            val nameInput = xmlRoot.findViewById<FrameLayout>(R.id.nameInputLayout)
            nameInput.alpha = 0f
            nameInput.visibility = View.VISIBLE
            xmlRoot.findViewById<Button>(R.id.done).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    try {
                        // Saves the typed name for this address in the application's voice
                        // inventory, hides the keyboard if a view in the layout has focus, then
                        // fades the overlay out. Any exception is printed and the overlay stays
                        // open.
                        val newName = xmlRoot.findViewById<EditText>(R.id.nameInput).text.toString()
                        context.getBriretoApplication().voiceInventory.nameVoiceDevice(address, newName)
                        val currentFocus = xmlRoot.findFocus()
                        if (currentFocus != null)
                            (view.context.applicationContext.getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(currentFocus.windowToken, 2)
                        hideNameDeviceInput()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            nameInput.animate().alpha(1f).start()
        }
    }


    /**
     * Fades to transparent first and sets GONE only in the end action, so the overlay keeps its
     * space until the animation finishes.
     */
    internal fun hideNameDeviceInput() {
        xmlRoot.findViewById<FrameLayout>(R.id.nameInputLayout).animate().alpha(0f).withEndAction {
            val orCreate = xmlRoot.findViewById<FrameLayout>(R.id.nameInputLayout)
            orCreate.visibility = View.GONE
        }
    }

    fun currentDevice(device: BriretoVoiceDevice) {
        val orCreate = xmlRoot.findViewById<TextView>(R.id.currentDevice)
        orCreate.text = device.name
    }

    private fun checkForName(state: BriretoVoiceState) {}

    private fun View.renderDeviceConnectionState(state: BriretoVoiceState) {}

    private fun View.renderDeviceInfo(state: BriretoVoiceState) {}

    /**
     * Each member extension compiles to a JVM method taking (View, state), the same signature as
     * this overload. The distinct JvmName values keep the two from clashing.
     */
    @JvmName("renderConnectionStateOf") private fun renderDeviceConnectionState(view: View, state: BriretoVoiceState) = view.renderDeviceConnectionState(state)

    @JvmName("renderDeviceInfoOf") private fun renderDeviceInfo(view: View, state: BriretoVoiceState) = view.renderDeviceInfo(state)
}
