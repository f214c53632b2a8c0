/*
 * Recycler adapter that shows scan results as single text rows, one per VoiceScanResult.
 * updateResults calculates a DiffUtil diff from the old list to the new one, swaps the backing
 * list's contents and then dispatches the changes, so rows update one by one instead of in a full
 * refresh. Each row's tag holds the result's MAC address.
 */
package com.brireto.taxbotvoice.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.taxbotvoice.VoiceScanResult

class ScanAdapter(val presenter: BriretoVoicePair.Presenter) : RecyclerView.Adapter<ScanRowViewHolder>() {

    private var results: MutableList<VoiceScanResult> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanRowViewHolder {
        return ScanRowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_scan_result, parent, false))
    }

    override fun getItemCount(): Int {
        return results.size
    }

    override fun onBindViewHolder(holder: ScanRowViewHolder, position: Int) {
        val scanResult = results[position]

        (holder.itemView as TextView).text = scanResult.name ?: ""
        (holder.itemView as TextView).tag = scanResult.macAddress
        holder.itemView.setOnClickListener {
        }
    }

    fun clearList() {
        results.clear()
    }

    fun updateResults(newResults: MutableList<VoiceScanResult>) {
        // The diff is calculated before the list is cleared, while results still holds the old
        // entries.
        val diffResult = DiffUtil.calculateDiff(ResultDiff(results, newResults))

        results.clear()
        results.addAll(newResults)

        diffResult.dispatchUpdatesTo(this)
    }
}
