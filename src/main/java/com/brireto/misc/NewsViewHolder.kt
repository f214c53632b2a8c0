/*
 * Holds the views of one news card and copies a NewsItem's title, description and action text into
 * them. The buttons are public so the adapter can attach its listeners; each view is looked up
 * once per holder.
 */
package com.brireto.misc

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.model.NewsItem

class NewsViewHolder(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {
    private val title = itemView.findViewById<TextView>(R.id.newsTitle)
    private val subTitle = itemView.findViewById<TextView>(R.id.subtitleText)
    val closeButton = itemView.findViewById<ImageButton>(R.id.closeButton)
    val bottomNavButton = itemView.findViewById<Button>(R.id.bottomNavButton)

    fun update(newsItem: NewsItem) {
        title.text = newsItem.title
        subTitle.text = newsItem.description
        bottomNavButton.text = newsItem.actionText
    }
}
