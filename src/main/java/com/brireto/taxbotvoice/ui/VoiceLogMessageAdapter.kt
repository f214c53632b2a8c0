/*
 * Shows the entries of one trip log, each row with its message above its time.
 */
package com.brireto.taxbotvoice.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brireto.taxbotvoice.LogInfo

/**
 * The item count and rows are read from logs on each call, so the list's current contents show
 * after a notify call.
 */
class VoiceLogMessageAdapter(private val logs: List<LogInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)) {}

    override fun getItemCount() = logs.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = logs[position].message
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = logs[position].dateTime
    }
}
