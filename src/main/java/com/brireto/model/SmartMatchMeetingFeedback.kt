package com.brireto.model

/** Model data class which relays back whether or not a smart match
 *  meeting was a meeting or not.
 */
data class SmartMatchMeetingFeedback(
        var meetingId: Long = 0, var eventId: Long = 0,
        var isMeeting: Boolean = false, var trueMeetingId: Long = 0,
        var truePurpose: String = "", var trueAttendees: String = "")
