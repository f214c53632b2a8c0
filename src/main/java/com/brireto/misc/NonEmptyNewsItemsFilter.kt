/*
 * Predicate that passes a news list only if it holds at least one item.
 */
package com.brireto.misc

import com.brireto.model.NewsItem

object NonEmptyNewsItemsFilter : (List<NewsItem>) -> Boolean {
    override fun invoke(it: List<NewsItem>): Boolean {
        return it.isNotEmpty()
    }
}
