/*
 * Keeps a per-trip debug log in memory, keyed by trip id, loaded once from SharedPreferences as
 * Gson JSON when the object is built. Entries build up through addToLog or addLogToExistingTrip
 * and reach storage only when saveLog runs; clearLog wipes both the stored copy and the map.
 */
package com.brireto.taxbotvoice

import android.content.SharedPreferences
import com.google.gson.Gson
import com.brireto.realm.Trip

class VoiceDebugLog(val prefs: SharedPreferences, val gson: Gson) {

    /**
     * An absent or empty stored string gives an empty map; otherwise the JSON is parsed with the
     * shared map type.
     */
    private val logMap: MutableMap<Long, TripLog> = run {
        val logJson = prefs.getString(VOICE_DEBUG_KEY, "") ?: ""

        if (logJson.isEmpty()) {
            mutableMapOf()
        } else {
            gson.fromJson(logJson, type)
        }
    }

    fun addToLog(trip: Trip, message: String) {
        val existingLog = logMap[trip.id]
        if (existingLog == null) {
            createNewLog(trip, message)
        } else {
            updateLog(existingLog, trip, message)
        }
    }

    /**
     * Unlike addToLog, this does nothing when the trip has no log yet.
     */
    fun addLogToExistingTrip(trip: Trip, message: String) {
        val existingLog = logMap[trip.id]

        existingLog?.let {
            updateLog(it, trip, message)
        }
    }

    private fun updateLog(existingLog: TripLog, trip: Trip, message: String) {
        // The timestamp is in whole seconds since the epoch.
        existingLog.logs.add(LogInfo(message, trip.description, System.currentTimeMillis() / 1000))
        logMap[trip.id] = existingLog
    }

    private fun createNewLog(trip: Trip, message: String) {
        val newLog =
            TripLog(trip.id, mutableListOf(LogInfo(message, trip.description, System.currentTimeMillis() / 1000)))
        logMap[trip.id] = newLog
    }

    fun getLog() = logMap.values.toList()

    fun saveLog() {
        val json = gson.toJson(logMap)
        prefs.edit().putString(VOICE_DEBUG_KEY, json).apply()
    }

    fun clearLog() {
        println("CLEAR DEBUG LOG")
        prefs.edit().remove(VOICE_DEBUG_KEY).apply()
        logMap.clear()
    }
}
