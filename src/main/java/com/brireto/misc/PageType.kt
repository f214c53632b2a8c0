/*
 * Enum of four page types, with no data or behaviour of its own.
 */
package com.brireto.misc

enum class PageType {
    TRIP_UNCLASSIFIED, UNCLASSIFIED_EXPENSE, UNCLASSIFIED_INCOME, ANY_PAGE_TYPE_WORKS_HERE
}
