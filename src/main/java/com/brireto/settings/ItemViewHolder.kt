/*
 * Holds a list row whose root view is cast directly to a TextView.
 */
package com.brireto.settings

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView = itemView as TextView
}
