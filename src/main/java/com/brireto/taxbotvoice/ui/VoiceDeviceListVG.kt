/*
 * Shows the voice devices stored in the manager's inventory and lets the user pick one, swipe one
 * away, rename one or scan for a new one. generate inflates the layout, wires the adapter and
 * listeners, and subscribes to the inventory's change streams, and each subscription ends when the
 * view is removed. The adapter's edit callback records selectedMac and opens the rename field
 * through editDevice. Confirming the rename calls editDeviceName, which saves through the
 * inventory and then collapses the field with collapseEditDevice. selectedMac and currentDevice
 * are shared between these callbacks and the stream handlers.
 */
package com.brireto.taxbotvoice.ui

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager

import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.polidea.rxandroidble2.RxBleClient
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.taxbotvoice.ble.BriretoVoiceManager
import com.brireto.ui.recyclerview.VoiceScanStatusIcon
import com.brireto.utilities.SwipeableRecyclerViewTouchListener
import com.brireto.utilities.imageResource

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class VoiceDeviceListVG(val voice: BriretoVoiceManager) : BriretoViewGenerator() {

    /**
     * Holds the address from the latest scan emission and the connecting flag, which is cleared
     * when the scan errors.
     */
    private var state: BriretoVoiceState = BriretoVoiceState()

    /**
     * Address of the device being renamed; while it is empty, editDeviceName saves nothing.
     */
    var selectedMac = ""

    /**
     * Starts as the manager's current device and is cleared when a scan starts; the device-updated
     * handler turns the status icon to connected only for a row whose address equals it.
     */
    var currentDevice = ""


    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.voice_device_list, null, false)


        // The shared swipe hint layout gets labels for this screen's swipe actions.
        view.findViewById<View>(R.id.ui_swipe_direction_layout).findViewById<TextView>(R.id.personal_label).text = "DELETE"
        view.findViewById<View>(R.id.ui_swipe_direction_layout).findViewById<TextView>(R.id.business_label).text = "SELECT"

        currentDevice = voice.currentDevice()
        // The adapter works on a mutable copy of the inventory list; choosing a row selects that
        // device in the manager and then leaves the screen with a back press.
        view.findViewById<RecyclerView>(R.id.deviceList).adapter = DeviceAdapter(voice.inventory.getVoiceDevices().toMutableList(), {
            voice.selectDevice(it.macAddress)
            dependency.activity?.onBackPressed()
        }, { device: BriretoVoiceDevice, v: View ->
            selectedMac = device.macAddress
            editDevice(view, device, v)
        }, currentDevice)

        view.findViewById<TextView>(R.id.done).setOnClickListener { }

        view.findViewById<ImageButton>(R.id.editNameIcon).setOnClickListener {
            editDeviceName(view)
        }

        // Returning false marks the editor action as not consumed, so the default IME handling
        // still runs after the rename.
        view.findViewById<EditText>(R.id.editName).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                editDeviceName(view)
            }
            return@setOnEditorActionListener false
        }


        view.findViewById<TextView>(R.id.voiceDevices).setOnClickListener {

            // Scanning starts only when the BLE client reports READY; any other state only shows a
            // toast.
            if (voice.getCurrentBleState() != RxBleClient.State.READY) {
                Toast.makeText(dependency.context, "please turn on your bluetooth", Toast.LENGTH_SHORT).show()
            } else {
                currentDevice = ""
                view.findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIconDeviceList).scanning()
                // Results are handled on the main thread because they touch views, and
                // until(view.removed) ends the scan subscription with the screen.
                voice.scanAndConnect().observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
                    state.connecting = false
                    view.findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIconDeviceList).disconnected()
                }, onNext = {
                    state.deviceAddress = it
                    // Unknown devices get registered under a placeholder name
                    if (voice.inventory.getDevice(it) == null) {
                        // For example, address AA:BB gives the name "Brireto-Autobot:AA:BB".
                        voice.inventory.addVoiceDevice(state.deviceAddress, "Brireto-Autobot:${state.deviceAddress}")
                        // The icon turns connected here only for a device being registered for the
                        // first time.
                        view.findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIconDeviceList).connected()
                    }

                }).until(view.removed)
            }
        }

        view.findViewById<RecyclerView>(R.id.deviceList).layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)


        // Only left swipes are enabled, so the right-swipe handler below is never reached through
        // canSwipeRight.
        val swipeTouchListener = SwipeableRecyclerViewTouchListener(view.findViewById<RecyclerView>(R.id.deviceList),
                object : SwipeableRecyclerViewTouchListener.SwipeListener {
                    override fun canSwipeRight(position: Int): Boolean {
                        return false
                    }

                    override fun canSwipeLeft(position: Int): Boolean {
                        return true
                    }

                    override fun onDismissedBySwipeLeft(recyclerView: RecyclerView?, reverseSortedPositions: IntArray?) {
                        // Positions come in descending order, so removing one does not shift the
                        // positions still waiting; each removal drops the row from the adapter and
                        // then deletes the inventory device found at that index.
                        reverseSortedPositions!!.forEach { index: Int ->
                            (view.findViewById<RecyclerView>(R.id.deviceList).adapter as DeviceAdapter).remove(index)
                            voice.inventory.removeVoiceDevice(voice.inventory.getVoiceDevices()[index].macAddress)
                        }
                    }

                    // Mirrors the left-swipe handler, removing the row and the inventory device at
                    // each index.
                    override fun onDismissedBySwipeRight(recyclerView: RecyclerView?, reverseSortedPositions: IntArray?) {
                        reverseSortedPositions!!.forEach { index: Int ->
                            (view.findViewById<RecyclerView>(R.id.deviceList).adapter as DeviceAdapter).remove(index)
                            voice.inventory.removeVoiceDevice(voice.inventory.getVoiceDevices()[index].macAddress)
                        }
                    }

                })

        view.findViewById<RecyclerView>(R.id.deviceList).addOnItemTouchListener(swipeTouchListener)



        // Any change in the number of devices reloads the whole list into the adapter.
        voice.inventory.getDevicesSizeUpdated()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    (view.findViewById<RecyclerView>(R.id.deviceList).adapter as DeviceAdapter).updateVoiceDevices(voice.inventory.getVoiceDevices())
                }.until(view.removed)


        voice.inventory.getDeviceUpdated()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The stream emits an index; getOrNull turns an index outside the list into
                    // null, which skips the icon update, while the adapter is refreshed either
                    // way.
                    if (voice.inventory.getVoiceDevices().getOrNull(it)?.macAddress == currentDevice) {
                        view.findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIconDeviceList).connected()
                    }
                    (view.findViewById<RecyclerView>(R.id.deviceList).adapter as DeviceAdapter).updateVoiceDevices(voice.inventory.getVoiceDevices())
                }.until(view.removed)

        return view
    }


    /**
     * Reads the typed name; with no selected device or an empty name nothing is saved, but the
     * field still collapses.
     */
    internal fun editDeviceName(root: View) {
        val newName = root.findViewById<EditText>(R.id.editName).text.toString()

        if (selectedMac.isNotEmpty() && newName.isNotEmpty()) {
            voice.inventory.nameVoiceDevice(selectedMac, newName)
        }

        collapseEditDevice(root)
    }

    /**
     * Scrolls the tapped row into view and animates the rename field open, filled with the
     * device's current name; the container's weight goes to 1 here and back to 0 in
     * collapseEditDevice.
     */
    internal fun editDevice(root: View, entry: BriretoVoiceDevice, scrollTo: View) {
        val rect = Rect()

        // Asks the layout manager to bring the tapped row on screen at once instead of scrolling
        // smoothly.
        root.findViewById<RecyclerView>(R.id.deviceList).layoutManager?.requestChildRectangleOnScreen(root.findViewById(R.id.deviceList), scrollTo, rect, true)

        val transition = AutoTransition()
        transition.addListener(object : TransitionListenerAdapter() {
            // Once the layout has settled, the edit icon becomes a checkmark that confirms the
            // rename, and the field takes focus with the soft keyboard shown.
            override fun onTransitionEnd(transition: Transition) {
                root.findViewById<ImageButton>(R.id.editNameIcon).imageResource = R.drawable.ic_checkmark
                root.findViewById<LinearLayout>(R.id.editNameLayout).findViewById<EditText>(R.id.editName).requestFocus()
                val imm = root.context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)

            }
        })
        // Must run before the visibility, text and weight changes below so that those changes are
        // the ones animated.
        TransitionManager.beginDelayedTransition(root as ViewGroup, transition)
        root.findViewById<LinearLayout>(R.id.editNameLayout).visibility = View.VISIBLE

        root.findViewById<LinearLayout>(R.id.editNameLayout).findViewById<EditText>(R.id.editName).setText(entry.name)

        val p = root.findViewById<FrameLayout>(R.id.editNameContainer).layoutParams as LinearLayout.LayoutParams
        p.weight = 1f

    }


    /**
     * Hides the keyboard for any focused view, then animates the rename field away and resets it
     * for the next edit.
     */
    private fun collapseEditDevice(root: View) {

        val focus = root.findFocus()
        if (focus != null) {
            val context = (root.context)
            val imm = context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        // With the pivot at the right edge, scaling X to 0 shrinks the field toward its right
        // side.
        root.findViewById<LinearLayout>(R.id.editNameLayout).pivotX = root.findViewById<LinearLayout>(R.id.editNameLayout).width.toFloat()

        // Shrink the edit field away, then restore it for the next edit
        root.findViewById<LinearLayout>(R.id.editNameLayout).animate()
                .scaleX(0.0f).alpha(0.0f)
                .withEndAction {

                    // After hiding, scale and alpha return to 1 so that the next editDevice shows
                    // the field at full size.
                    root.findViewById<LinearLayout>(R.id.editNameLayout).visibility = View.GONE
                    root.findViewById<LinearLayout>(R.id.editNameLayout).scaleX = 1.0f
                    root.findViewById<LinearLayout>(R.id.editNameLayout).alpha = 1.0f
                    val p = root.findViewById<FrameLayout>(R.id.editNameContainer).layoutParams as LinearLayout.LayoutParams
                    // Undoes the weight of 1 set in editDevice.
                    p.weight = 0.0f
                }
    }
}
