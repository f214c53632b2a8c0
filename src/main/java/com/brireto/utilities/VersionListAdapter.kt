/*
 * Shows version strings as single-line text rows and reports a tapped row's raw text to
 * onSelected. The first row is tagged as latest, and any row containing the current firmware
 * string is tagged as current. setVersions replaces the list and redraws every row.
 */
package com.brireto.utilities

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class VersionListAdapter(currentFirmwareVersion: String, versionList: List<String>, val onSelected: (String) -> Unit) :
    RecyclerView.Adapter<VersionItemViewHolder>() {
    var items = versionList
    var currentFirmware = currentFirmwareVersion

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VersionItemViewHolder =
        VersionItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VersionItemViewHolder, position: Int) {
        val latest = if (position == 0) " (Latest)" else ""
        val releaseText = items[position]
        // The match is a case-insensitive substring test, so current "1.2" also tags "V1.2.5"; an
        // empty current value tags no row.
        val current =
            if (releaseText.contains(currentFirmware, true) && currentFirmware.isNotEmpty()) " (Current)" else ""
        holder.textView.text = "$releaseText$latest$current"
        holder.textView.setOnClickListener {
            onSelected.invoke(releaseText)
        }
    }

    fun setVersions(items: List<String>) {
        this.items = items
        this.notifyDataSetChanged()
    }
}
