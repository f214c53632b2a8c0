/*
 * DiffUtil callback that compares two scan result lists: entries with the same macAddress count as
 * the same item, and their contents match only when equals holds.
 */
package com.brireto.taxbotvoice.ui

import androidx.recyclerview.widget.DiffUtil
import com.brireto.taxbotvoice.VoiceScanResult

class ResultDiff(
        private val oldList: List<VoiceScanResult>,
        private val newList: List<VoiceScanResult>,
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].macAddress == newList[newItemPosition].macAddress
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Runs only for pairs already matched by macAddress; any difference that equals detects
        // makes that row rebind.
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
