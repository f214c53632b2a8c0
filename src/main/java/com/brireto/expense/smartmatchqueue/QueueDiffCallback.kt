/*
 * Tells DiffUtil how two snapshots of the match queue differ: rows are matched by id, and a
 * matched row counts as changed only when its receipt image URL differs.
 */
package com.brireto.expense.smartmatchqueue

import androidx.recyclerview.widget.DiffUtil
import com.brireto.realm.SmartMatch

class QueueDiffCallback(
        private val oldList: List<SmartMatch>,
        private val newList: List<SmartMatch>): DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldMatch: SmartMatch = oldList[oldItemPosition]
        val newMatch: SmartMatch = newList[newItemPosition]

        // Two matches without a receipt compare equal here, and a change in total or date alone
        // does not mark the row as changed.
        return oldMatch.receipt?.imageUrl == newMatch.receipt?.imageUrl
    }
}
