/*
 * Decides when the review prompt may appear and records the user's opt-out. Two values in a
 * private SharedPreferences file drive it: a boolean that enables the prompt, and the time of the
 * next allowed showing. shouldShowReview returns true only when the flag is set and that time has
 * passed. Each true result moves the next time 45 days ahead.
 */
package com.brireto.misc

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import com.brireto.realm.User
import com.brireto.server.BriretoApiService
import java.util.Calendar
import timber.log.Timber
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReviewUs(val prefs: SharedPreferences, val api: BriretoApiService, user: User) {

    private val userId = user.id
    private val jwtTokenString = User.tokenString(user)


    private var calendar: Calendar = Calendar.getInstance()

    private var currentCount: Int = 0

    /**
     * The first check with the flag set finds no stored time (read as -1). It only records a time
     * ten days out and returns false.
     */
    fun shouldShowReview(): Boolean {
        if (!prefs.getBoolean(showReview, false)) return false
        val showReviewTime = prefs.getLong(showReviewTimeKey, -1)
        if (showReviewTime == -1L) {
            setNextShowTime(tenDaysFromNow())
            return false
        } else {
            val showReview = showReviewTime <= System.currentTimeMillis()
            if(showReview){
                setNextShowTime(fortyFiveDaysFromNow())
            }
            return showReview
        }
    }

    //10 days from now
    private fun tenDaysFromNow(): Long {
        // The calendar is reset to now before adding, so each call counts from the current moment.
        // Calendar.add rolls over months and years.
        calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 10)
        return calendar.timeInMillis
    }

    private fun fortyFiveDaysFromNow(): Long {
        calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 45)
        return calendar.timeInMillis
    }

    private fun setNextShowTime(nextTime: Long) {
        prefs.edit().putLong(showReviewTimeKey, nextTime).apply()
    }

    fun setShowReview(shouldShowReview: Boolean) {
        prefs.edit().putBoolean(showReview, shouldShowReview).apply()
    }

    fun pushReviewUsFlagFalse() {
        val phase =
                hashMapOf<String, Any?>("show_review_popup" to false)
        // Preferences are cleared before the request, so the prompt stays off locally whether the
        // PATCH succeeds or fails. The callbacks only log.
        prefs.edit().putBoolean(showReview, false).apply()
        api.patchUser(jwtTokenString, userId, phase).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Timber.d("REVIEW US UPDATE: FAILED")
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Timber.d("REVIEW US UPDATE: SUCCESS")
            }
        })
    }

    companion object {

        private const val showReviewTimeKey = "com.brireto.SHOW_REVIEW_TIME"

        private const val showReview = "com.brireto.SHOW_REVIEW"

        /**
         * The file name reuses the flag key, and both keys live in that one file.
         */
        fun reviewUsPrefs(context: Context): SharedPreferences = context.getSharedPreferences(showReview, Context.MODE_PRIVATE)
    }
}
