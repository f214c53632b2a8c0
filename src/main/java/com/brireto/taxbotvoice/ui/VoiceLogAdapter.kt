/*
 * Lists trip logs from a VoiceDebugLog, one row per trip showing its id and latest entry, and
 * reports taps to a VoiceLogItemSelected.
 */
package com.brireto.taxbotvoice.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brireto.taxbotvoice.VoiceDebugLog

/**
 * One row per trip log. Rows are read from voiceLog on every bind, so a cleared log shows after
 * notifyDataSetChanged.
 */
class VoiceLogAdapter(private val voiceLog: VoiceDebugLog, private val itemSelected: VoiceLogItemSelected) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

    override fun getItemCount() = voiceLog.getLog().size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val log = voiceLog.getLog()[position]
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = "Trip: ${log.id}"
        // The second line shows the time and text of the trip's last entry, or stays empty for a
        // trip with no entries.
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = log.logs.lastOrNull()?.let { "${it.dateTime} ${it.message}" } ?: ""
        // adapterPosition is read when the tap happens, so the position sent is the row's current
        // one even if rows moved after binding.
        holder.itemView.setOnClickListener { itemSelected.onItemSelected(holder.adapterPosition) }
    }
}
