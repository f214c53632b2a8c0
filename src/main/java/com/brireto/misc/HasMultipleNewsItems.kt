/*
 * Predicate that is true only when the list holds two or more news items.
 */
package com.brireto.misc

import com.brireto.model.NewsItem

object HasMultipleNewsItems : Function1<List<NewsItem>, Boolean> {
    override fun invoke(newsItems: List<NewsItem>): Boolean {
        return newsItems.size > 1

    }
}
