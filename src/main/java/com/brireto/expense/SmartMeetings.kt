/*
 * Holds the smart-match meeting state, turns user choices into new MeetingState values and
 * forwards repository results and errors to one listener. Setting the listener triggers load,
 * which emits a loading event and registers the repository callbacks, so the listener must be set
 * before data can flow. Each state change is emitted as the MeetingState itself, which is passed
 * to emitEvent as a MeetingsEvent.
 */
package com.brireto.expense

import com.brireto.R
import com.brireto.model.Page
import com.brireto.model.SmartMatchMeeting
import retrofit2.Call

/** Model class for Smart Meetings API
 * Handle feedback about smart match meetings and choices/inputs of users
 */
class SmartMeetings(private val repo: MeetingsRepo) : SmartMeetingsModel {
    var call: Call<Page<SmartMatchMeeting>>? = null
    override var listener: MeetingsListener? = null
        set(value) {
            field = value
            // Each assignment, null included, re-runs load and re-registers the repository
            // callbacks.
            load()
        }

    var state: MeetingState = MeetingState(emptyList(), null, null)

    override fun chooseMeeting(index: Int) {
        state = state.chooseMeeting(index)
        uploadFeedback()
    }

    private fun uploadFeedback() {
        emitEvent(BriretoNetworkLoading)
        // Relies on chooseMeeting having produced feedback; a null here throws
        // NullPointerException.
        repo.uploadFeedback(state.meetingFeedback!!)
    }

    override fun manualMeeting(purpose: String, attendees: String) {
        state = state.manualMeeting(purpose, attendees)
        emitState()
    }

    override fun submit() {
        // Three cases: no choice gives a user error, existing feedback is uploaded again with no
        // loading event, otherwise the meeting is marked complete and emitted.
        if (state.chosenMeeting == null) {
            emitEvent(UserError(R.string.select_meeting_or_not_in_calendar))
        } else if (state.meetingFeedback != null) {
            repo.uploadFeedback(state.meetingFeedback!!)
        } else if (state.chosenMeeting != null && state.meetingFeedback == null) {
            state = state.meetingComplete()
            emitState()
        }
    }

    /** Signal loading and register the repository callbacks */

    private fun load() {
        emitEvent(BriretoNetworkLoading)
        repo.listener = { meetings: List<SmartMatchMeeting> -> this.processMeetings(meetings) }
        repo.networkError = { briretoNetworkError: BriretoNetworkEvent -> this.emitEvent(briretoNetworkError) }
        repo.feedbackUploaded = { feedbackUploaded() }
    }

    /** Propagate signal of feedback upload success*/
    private fun feedbackUploaded() {
        // Rebuilds state with the same three fields plus true, then emits it.
        state = MeetingState(state.meetings, state.chosenMeeting, state.meetingFeedback, true)
        emitState()
    }

    /** Populate smart meetings */
    private fun processMeetings(meetings: List<SmartMatchMeeting>) {
        state = MeetingState(meetings, state.chosenMeeting, state.meetingFeedback)
        emitState()
    }

    /** Emit the smart meeting state*/
    private fun emitState() {
        emitEvent(state)
    }

    /** Emit an smart meeting event to any listeners */
    private fun emitEvent(event: MeetingsEvent) {
        listener?.onMeetingEvent(event)
    }

    interface MeetingsListener {
        fun onMeetingEvent(meetingEvent: MeetingsEvent)
    }
}
