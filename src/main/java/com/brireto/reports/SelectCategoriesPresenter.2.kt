package com.brireto.reports

/**
 * An empty list gives null from reduceOrNull, so it counts as not all checked.
 */
internal fun getAllChecked(categories: List<CheckedCategory>) =
    categories.map { it.isChecked }
        .reduceOrNull { acc, b -> acc && b }
        ?: false
