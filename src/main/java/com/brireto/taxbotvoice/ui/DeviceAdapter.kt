/*
 * RecyclerView adapter that lists voice devices from a mutable list it edits in place. Each row
 * shows the device name, or a prompt string when the name is empty, sends taps on the name and on
 * the edit button to the constructor callbacks, and shows a connected status icon only on the row
 * whose macAddress equals currentDevice. Each update method changes the list first and then sends
 * the matching change notice so RecyclerView stays in step with the list.
 */
package com.brireto.taxbotvoice.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.brireto.R
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.ui.recyclerview.VoiceScanStatusIcon

/**
 * voiceDevices is the caller's list object itself, so clear, set and removeAt below change that
 * list as well.
 */
class DeviceAdapter(private val voiceDevices: MutableList<BriretoVoiceDevice>,
                    val onItemSelected: (BriretoVoiceDevice) -> Unit,
                    val onEditClicked: (BriretoVoiceDevice, View) -> Unit,
                    private val currentDevice: String
) : RecyclerView.Adapter<DeviceHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_voice_device, parent, false)
        return DeviceHolder(view)
    }

    override fun getItemCount(): Int {
        return voiceDevices.size
    }

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val voiceDevice = voiceDevices[position]
        val name = holder.itemView.findViewById(R.id.deviceName) as TextView
        val edit = holder.itemView.findViewById(R.id.edit) as ImageButton
        // A device with an empty name shows the prompt_name_device text instead of a blank row.
        if( voiceDevice.name.isNotEmpty()) {
            name.text = voiceDevice.name
        } else {
            name.text = holder.itemView.resources.getString(R.string.prompt_name_device)
        }
        // Listeners are set again on every bind so a recycled row always reports the device it is
        // currently showing.
        name.setOnClickListener {
            onItemSelected(voiceDevice)
        }
        edit.setOnClickListener {
            onEditClicked(voiceDevice, holder.itemView)
        }

        // The icon is shown only when the device matches, and hidden otherwise.
        if (voiceDevice.macAddress == currentDevice) {
            holder.itemView.findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIcon).isVisible = true
            holder.itemView.findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIcon).connected()
        } else {
            // Without this branch a recycled row could keep the icon from a device it showed
            // earlier.
            holder.itemView.findViewById<VoiceScanStatusIcon>(R.id.voiceStatusIcon).isVisible = false
        }

    }

    fun updateVoiceDevices(devices: List<BriretoVoiceDevice>) {
        voiceDevices.clear()
        voiceDevices.addAll(devices)
        // The whole list is replaced, so every row is rebound rather than animating single
        // changes.
        notifyDataSetChanged()
    }

    fun updateDevice(device: BriretoVoiceDevice, index: Int) {
        // index must be a valid position in the list; only that one row is rebound.
        voiceDevices[index] = device
        notifyItemChanged(index)
    }

    fun remove(index: Int) {
        voiceDevices.removeAt(index)
        notifyItemRemoved(index)
    }

}
