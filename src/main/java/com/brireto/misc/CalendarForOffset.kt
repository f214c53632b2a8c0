package com.brireto.misc

import java.util.Calendar

// Start of today, shifted by the given number of milliseconds
object CalendarForOffset : Function1<Int, Calendar> {
    override fun invoke(offsetMillis: Int): Calendar {
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        // An Int offset covers about ±24.8 days; 3600000 gives 01:00 today.
        calendar.add(Calendar.MILLISECOND, offsetMillis)
        return calendar
    }
}
