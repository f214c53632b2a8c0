/*
 * Lets DiffUtil compare two NewsItem lists. Items are matched by id, and a matched pair counts as
 * unchanged only when the two items are equal by equals.
 */
package com.brireto.misc

import androidx.recyclerview.widget.DiffUtil
import com.brireto.model.NewsItem

/**
 * The constructor takes the new list first. Each position is looked up in its own list.
 */
class NewsItemDiffCallback(val newList: List<NewsItem>, val oldList: List<NewsItem>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition].id == oldList[oldItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return newList[newItemPosition] == oldList[oldItemPosition]
    }
}
