/*
 * Fetches the meetings for the SmartMatch's transaction and uploads meeting feedback with
 * Retrofit, reporting results through the assignable function properties. Assigning listener
 * starts a load. The asynchronous callbacks send successes to listener or feedbackUploaded, and
 * send every failure to networkError. Both requests store their Call in currentCall, so it holds
 * only the most recently started request.
 */
package com.brireto.expense

import com.brireto.model.Page
import com.brireto.model.SmartMatchMeeting
import com.brireto.model.SmartMatchMeetingFeedback
import com.brireto.realm.SmartMatch
import com.brireto.server.SmartMatchMeetingAPI
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MeetingsRepoImpl(private val authTokenString: String, val smartMatch:SmartMatch, val api:SmartMatchMeetingAPI):MeetingsRepo {

    /**
     * Reassigned by each load or upload, which replaces the previous reference.
     */
    private var currentCall: Call<*>? = null

    // Assigning a listener immediately starts loading the meetings for it
    override var listener: (List<SmartMatchMeeting>) -> Unit = {}
    set(value) {
        // Stored before loading, so the response, which reads listener when it arrives, reaches
        // this new function.
        field = value

        loadMeetings()
    }


    /**
     * The defaults are no-ops, so events that arrive before a real handler is assigned are
     * dropped.
     */
    override var networkError: (BriretoNetworkEvent) -> Unit = {}

    override var feedbackUploaded: () -> Unit = {}


    private val meetingsCallback = object:Callback<Page<SmartMatchMeeting>>{
        // Every transport failure maps to the same BriretoIOError; the Throwable is not passed on.
        override fun onFailure(call: Call<Page<SmartMatchMeeting>>, t: Throwable) {
            networkError(BriretoIOError)
        }

        override fun onResponse(call: Call<Page<SmartMatchMeeting>>, response: Response<Page<SmartMatchMeeting>>) {
            if(response.isSuccessful){
                // A successful response is assumed to carry a body, and a missing one throws here.
                // Only the results of this one returned page are delivered.
                listener(response.body()!!.results)
            }else{
                // Non-2xx responses are passed on whole, wrapped in BriretoServerError.
                networkError(BriretoServerError(response))
            }

        }

    }

    private val feedbackCallback = object:Callback<SmartMatchMeetingFeedback>{
        override fun onFailure(call: Call<SmartMatchMeetingFeedback>, t: Throwable) {
            networkError(BriretoIOError)
        }

        override fun onResponse(call: Call<SmartMatchMeetingFeedback>, response: Response<SmartMatchMeetingFeedback>) {

            if(response.isSuccessful) {
                // The returned feedback body is ignored; only the success status matters.
                feedbackUploaded()

            } else {
                networkError(BriretoServerError(response))
            }

        }
    }


    private fun loadMeetings() {
        // Throws if the SmartMatch has no transaction, and this happens inside the listener
        // setter. apply enqueues the call and returns it for storage.
        currentCall = api.getSmartMatchMeetings(authTokenString, smartMatch.transaction!!.id).apply { enqueue(meetingsCallback) }


    }

    override fun uploadFeedback(feedback: SmartMatchMeetingFeedback) {

        currentCall = api.meetingFeedback(authTokenString, feedback).apply { enqueue(feedbackCallback) }
    }


}
