/*
 * Unwraps the Box's list, copies it with toList, and passes that copy to the pager adapter's
 * updateNewsItems.
 */
package com.brireto.misc

import com.beltemex.butterfly.Box
import com.brireto.model.NewsItem

class NewsItemsUpdater(private val pagerAdapter: NewsPagerAdapter) : Function1<Box<List<NewsItem>>, Unit> {
    override fun invoke(newsItemsBox: Box<List<NewsItem>>) {
        pagerAdapter.updateNewsItems(newsItemsBox.value.toList())
    }
}
