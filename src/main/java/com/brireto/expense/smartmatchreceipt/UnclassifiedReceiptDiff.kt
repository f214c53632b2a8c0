/*
 * DiffUtil callback for receipt lists that treats equal ids as the same item and equal cost and
 * imageUrl as unchanged content.
 */
package com.brireto.expense.smartmatchreceipt

import androidx.recyclerview.widget.DiffUtil
import com.brireto.realm.UnclassifiedReceipt

internal class UnclassifiedReceiptDiff(
    private val oldList: List<UnclassifiedReceipt>,
    private val newList: List<UnclassifiedReceipt>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldRule = oldList[oldItemPosition]
        val newRule = newList[newItemPosition]

        // Identity rests on id alone, so a receipt whose other fields change is still matched
        // rather than removed and inserted.
        return oldRule.id == newRule.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldRule = oldList[oldItemPosition]
        val newRule = newList[newItemPosition]

        // Only cost and imageUrl are compared, so a change to any other field does not rebind the
        // row.
        return oldRule.cost == newRule.cost
                    && oldRule.imageUrl == newRule.imageUrl
    }
}
