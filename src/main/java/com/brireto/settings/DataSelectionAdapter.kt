/*
 * Base adapter for a tappable list: each item appears in the platform's one-line list row as the
 * text from displayString, and tapping that text passes the item to onItemSelected. Subclasses
 * supply only displayString, and the list is set once at construction.
 */
package com.brireto.settings

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class DataSelectionAdapter<T>(val list: List<T>, val onItemSelected: (T)->Unit): RecyclerView.Adapter<ItemViewHolder>() {

    abstract fun displayString(item: T): String

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
            ItemViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.textView.text = displayString(list[position])
        // The position is captured at bind time; it still points to the same item because the
        // adapter never replaces list.
        holder.textView.setOnClickListener { onItemSelected(list[position]) }
    }
}
