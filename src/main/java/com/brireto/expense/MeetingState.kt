/*
 * Holds an immutable snapshot of meeting matching: the candidate meetings, the chosen one, its
 * feedback and a completion flag. Each method returns a new state rather than changing this one.
 */
package com.brireto.expense

import com.brireto.model.SmartMatchMeeting
import com.brireto.model.SmartMatchMeetingFeedback

data class MeetingState(val meetings: List<SmartMatchMeeting>,
                        val chosenMeeting: SmartMatchMeeting? = null,
                        val meetingFeedback: SmartMatchMeetingFeedback? = null,
                        val meetingComplete: Boolean = false) : SmartMeetingEvent() {

    /**
     * Keeps the choice and the feedback but not the completion flag, which resets to false.
     */
    fun setMeetings(newMeetings: List<SmartMatchMeeting>): MeetingState {
        return MeetingState(meetings = newMeetings, chosenMeeting = chosenMeeting, meetingFeedback = meetingFeedback)
    }

    fun chooseMeeting(index: Int): MeetingState {
        // An index outside meetings throws, and so does any index when the list is empty.
        val newFeedback: SmartMatchMeetingFeedback = createFeedback(meetings[index])
        return MeetingState(meetings = this.meetings, chosenMeeting = meetings[index], meetingFeedback = newFeedback)
    }

    /**
     * A typed-in meeting carries -1 ids and no feedback, and the completion flag resets.
     */
    fun manualMeeting(purpose: String, attendees: String): MeetingState {
        val meeting = SmartMatchMeeting(eventId = -1, meetingId = -1,proposedPurpose = purpose,
                proposedAttendees = attendees)
        return MeetingState(meetings = this.meetings, chosenMeeting = meeting)
    }

    fun meetingComplete(): MeetingState {
        return MeetingState(meetings = this.meetings, chosenMeeting =  chosenMeeting,
                meetingFeedback = meetingFeedback, meetingComplete = true)
    }

    private fun createFeedback(chosenMeeting: SmartMatchMeeting): SmartMatchMeetingFeedback {
        // The ids come from the first meeting and the true values from the chosen one, so with
        // meetings [A id 5, B id 7], chooseMeeting(1) gives meetingId 5 and trueMeetingId 7.
        return SmartMatchMeetingFeedback(meetingId = meetings[0].meetingId,
                eventId = meetings[0].eventId, isMeeting = true, trueMeetingId = chosenMeeting.meetingId,
                truePurpose = chosenMeeting.proposedPurpose, trueAttendees = chosenMeeting.proposedAttendees)
    }
}
