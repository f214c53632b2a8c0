/*
 * Holds one queue row whose root view must be a QueueMatchItem.
 */
package com.brireto.expense.smartmatchqueue

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class QueueHolder(
        itemView: View): RecyclerView.ViewHolder(itemView){
    val matchItem = itemView as QueueMatchItem
}
