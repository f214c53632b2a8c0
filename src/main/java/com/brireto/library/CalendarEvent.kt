package com.brireto.library

import java.util.Date

/**
 * One event from the device calendar. Screens pass it around as JSON.
 */
data class CalendarEvent(
        var title: String = "",
        val begin: Date? = null,
        val end: Date? = null,
        val allDay: Boolean = false
)
