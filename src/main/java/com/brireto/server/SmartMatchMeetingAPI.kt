/*
 * Retrofit endpoints for smart match meetings: fetching a page of meetings for one transaction and
 * posting meeting feedback, both authorized by the token passed in the Authorization header.
 */
package com.brireto.server

import com.brireto.model.Page
import com.brireto.model.SmartMatchMeeting
import com.brireto.model.SmartMatchMeetingFeedback
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface SmartMatchMeetingAPI {

    //## SMART MATCH MEETINGS ##
    @GET("rest/tb1/smartmatch/meetings")
    fun getSmartMatchMeetings(@Header("Authorization") tokenString: String, @Query("transaction-id") transactionId: Long): Call<Page<SmartMatchMeeting>>

    /**
     * Sends the feedback object as the request body.
     */
    @POST("rest/tb1/smartmatch/meetings/feedback")
    fun meetingFeedback(@Header("Authorization") tokenString: String, @Body feedback: SmartMatchMeetingFeedback): Call<SmartMatchMeetingFeedback>
}
