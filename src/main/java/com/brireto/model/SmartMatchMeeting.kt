package com.brireto.model

import java.text.DateFormat
import java.util.Date

/**
 * Model class for relaying whether or not a smart match
 * event is a meeting.
 */
data class SmartMatchMeeting(var meetingId: Long = 0,
                             var eventId: Long = 0,
                             var startDate: Date = Date(),
                             var endDate: Date = Date(),
                             var proposedPurpose: String = "",
                             var proposedAttendees: String = "") {

    fun startDateString(): String {
        // Formats with the device's default locale and time zone in the platform's default
        // date-time style, so the text differs between devices.
        return DateFormat.getDateTimeInstance().format(startDate)
    }

}
