/*
 * Uploads the device calendar's events for the current week to the server as a JSON array in one
 * blocking request. Failures are logged and are not thrown to the caller.
 */
package com.brireto.server

import android.content.Context

import com.brireto.library.BriretoCrashLogger
import com.brireto.library.CalendarService
import com.brireto.realm.User

import com.google.gson.JsonArray

import java.io.IOException
import java.util.Calendar

/**
 * Sends the events of the current week from the device calendar to the server.
 */
object CalendarSyncManager {

    /**
     * Blocking. Nothing is sent when there are no events (or no calendar permission).
     */
    @JvmStatic
    fun pushCalendarData(context: Context, token: String, user: User) {
        // The window runs from midnight on the locale's first day of this week to the same moment
        // a week later. For a Sunday-first locale on a Wednesday, that is Sunday 00:00 to the next
        // Sunday 00:00.
        val week = Calendar.getInstance()
        week.set(Calendar.DAY_OF_WEEK, week.firstDayOfWeek)
        week.set(Calendar.HOUR_OF_DAY, 0)
        week.set(Calendar.MINUTE, 0)
        week.set(Calendar.SECOND, 0)
        week.set(Calendar.MILLISECOND, 0)
        val start = week.timeInMillis
        week.add(Calendar.WEEK_OF_YEAR, 1)

        val events = CalendarService.getEvents(context, start, week.timeInMillis)
        if (events.isEmpty()) return

        val body = JsonArray()
        val gson = API.getInstance().gson
        events.forEach { body.add(gson.toJsonTree(it)) }
        try {
            val response = API.getInstance().apiService.uploadCalendarData(token, body).execute()
            if (!response.isSuccessful) {
                // A non-2xx reply is only logged, with the user id and the status code.
                BriretoCrashLogger.logMessageToServerTracker("Calendar upload for user ${user.id} failed: ${response.code()}")
            }
        } catch (e: IOException) {
            BriretoCrashLogger.logException(e)
        }
    }
}
