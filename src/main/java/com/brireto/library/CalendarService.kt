/*
 * Reads event instances from the device calendar provider and turns each row into a CalendarEvent.
 * The Date overload works out the bounds of the local day and wraps the work in
 * Observable.fromCallable, so nothing runs until subscription. The millisecond overload then does
 * the permission check, the query and the row mapping synchronously on the calling thread.
 */
package com.brireto.library

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

import io.reactivex.Observable

import java.util.Calendar
import java.util.Date

/**
 * Reads events from the device calendar through CalendarContract.
 */
object CalendarService {

    /**
     * Events of the local day that holds date, by start time. Empty without the calendar
     * permission.
     */
    @JvmStatic
    fun getEvents(context: Context, date: Date): Observable<MutableList<CalendarEvent>> =
            Observable.fromCallable {
                // Truncates date to 00:00:00.000 local time, so a date at 15:30 gives the start of
                // that same day.
                val day = Calendar.getInstance()
                day.time = date
                day.set(Calendar.HOUR_OF_DAY, 0)
                day.set(Calendar.MINUTE, 0)
                day.set(Calendar.SECOND, 0)
                day.set(Calendar.MILLISECOND, 0)
                val start = day.timeInMillis
                // Adds one calendar day rather than 24 hours, so the end stays at the next local
                // midnight even on a 23- or 25-hour daylight-saving day.
                day.add(Calendar.DAY_OF_MONTH, 1)
                getEvents(context, start, day.timeInMillis)
            }

    /**
     * Event instances overlapping [startMillis, endMillis), by start time.
     */
    @JvmStatic
    fun getEvents(context: Context, startMillis: Long, endMillis: Long): MutableList<CalendarEvent> {
        val events = ArrayList<CalendarEvent>()
        // The provider query would throw a SecurityException without READ_CALENDAR, so an empty
        // list is returned instead.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return events
        }
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // The Instances URI takes the range as two path segments, begin then end in milliseconds,
        // and returns one row per occurrence of a recurring event.
        ContentUris.appendId(uri, startMillis)
        ContentUris.appendId(uri, endMillis)
        val projection = arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY)
        // A null cursor leaves the list empty, and use closes the cursor after the loop.
        context.contentResolver.query(uri.build(), projection, null, null, CalendarContract.Instances.BEGIN + " ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by index in projection order: title (null becomes ""), begin,
                // end, and all-day as a nonzero int.
                events.add(CalendarEvent(
                        cursor.getString(0) ?: "",
                        Date(cursor.getLong(1)),
                        Date(cursor.getLong(2)),
                        cursor.getInt(3) != 0))
            }
        }
        return events
    }
}
