/*
 * Wraps a list row whose root view must be a TextView, or the cast throws.
 */
package com.brireto.utilities

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class VersionItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textView = itemView as TextView
}
