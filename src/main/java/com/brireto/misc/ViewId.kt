/*
 * Enum of named view identifiers; its constants carry no data or behavior.
 */
package com.brireto.misc

enum class ViewId
{
    HOME,
    SETTINGS,
    MORE,
    EXPENSE,
    PREVIOUS_REPORTS,
    REPORTS,
    EMPTY
}
