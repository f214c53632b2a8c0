package com.brireto.misc

import com.brireto.model.NewsItem

object HasMultipleNewsItems : Function1<List<NewsItem>, Boolean> {
    override fun invoke(p1: List<NewsItem>): Boolean {
        // True only for two or more items; zero or one gives false.
        return p1.size > 1

    }
}
