/*
 * Stores a per-weekday time window, in milliseconds since local midnight, as one JSON string in
 * the default shared preferences, with a separate global on/off flag. load rebuilds the list and
 * falls back to seven disabled defaults. checkIsOn and get index the list by the calendar's
 * weekday, Sunday first.
 */
package com.brireto.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.reflect.TypeToken
import com.brireto.server.API
import java.util.Calendar

/**
 * Defaults span 7:00 to 20:00, which is 25,200,000 to 72,000,000 ms.
 */
data class AutoTripDaySchedule(var enabled: Boolean = false, var startTime: Int = 7 * 60 * 60 * 1000, var endTime: Int = 20 * 60 * 60 * 1000) {
    companion object {
        const val KEY = "auto_trip_scheduling"
        /**
         * Read and written only by isEnabled and setEnabled; checkIsOn does not consult it.
         */
        const val KEY_ENABLED = "auto_trip_scheduling.enabled"

        fun isEnabled(context: Context): Boolean{
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, false)
        }

        fun setEnabled(context: Context, value: Boolean){
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ENABLED, value).apply()
        }

        fun save(context: Context, schedules: List<AutoTripDaySchedule>){
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, API.getInstance().gson.toJson(schedules)).apply()
        }

        fun load(context: Context) : List<AutoTripDaySchedule>{
            val json = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null)
            if(json != null){
                try{
                    val stored = API.getInstance().gson.fromJson<List<AutoTripDaySchedule>>(json, object : TypeToken<List<AutoTripDaySchedule>>(){}.type)
                    if(stored != null){
                        return stored
                    }
                }catch(e: Exception){
                    e.printStackTrace()
                }
            }
            // Reached when nothing is stored, when the JSON fails to parse, or when it parses to
            // null.
            return Array<AutoTripDaySchedule>(7){AutoTripDaySchedule()}.toList()
        }

        fun checkIsOn(context: Context, calendar: Calendar = Calendar.getInstance()) = checkIsOn(load(context), calendar)

        fun checkIsOn(settings: List<AutoTripDaySchedule>, calendar: Calendar = Calendar.getInstance()) : Boolean{
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), giving indexes 0 to 6, so a list
            // shorter than seven throws for the later days.
            val index = calendar.get(Calendar.DAY_OF_WEEK) - 1
            val schedule = settings[index]
            if(!schedule.enabled){
                return false
            }
            // wall-clock milliseconds since midnight
            val startTime = calendar[Calendar.HOUR_OF_DAY] * 60 * 60 * 1000 + calendar[Calendar.MINUTE] * 60 * 1000 + calendar[Calendar.SECOND] * 1000 + calendar[Calendar.MILLISECOND]
            // Both bounds are inclusive; at 8:30:00.000 the value is 30,600,000, which falls
            // inside the default window.
            return (schedule.startTime <= startTime && schedule.endTime >= startTime)
        }

        fun get(settings: List<AutoTripDaySchedule>, calendar: Calendar = Calendar.getInstance()) : AutoTripDaySchedule{
            val index = calendar.get(Calendar.DAY_OF_WEEK) - 1
            return settings[index]
        }
    }
}
