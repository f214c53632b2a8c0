package com.brireto.expense

/** enable communication between app and local model */
interface SmartMeetingsModel {
    fun chooseMeeting(index: Int)
    fun manualMeeting(purpose: String, attendees: String)
    /**
     * In SmartMeetings, assigning this is what starts loading.
     */
    var listener: SmartMeetings.MeetingsListener?
    fun submit()
}
