/*
 * Callback-style contract: feedback is uploaded by call, while meeting lists, upload success and
 * network errors arrive through assignable functions.
 */
package com.brireto.expense

import com.brireto.model.SmartMatchMeeting
import com.brireto.model.SmartMatchMeetingFeedback

interface MeetingsRepo {
    fun uploadFeedback(feedback: SmartMatchMeetingFeedback)
    var networkError: (BriretoNetworkEvent) -> Unit
    var listener: (List<SmartMatchMeeting>) -> Unit
    var feedbackUploaded: () -> Unit
}
