/*
 * Keeps the active geofence as one Gson JSON string under a single preferences key, so adding a
 * fence replaces any earlier one. Writes use apply and are saved asynchronously. Reads parse the
 * string back and return null when it is missing or is not valid JSON.
 */
package com.brireto.trip

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class LocalGeofenceStoreFromPrefs(
        private val sharedPrefs: SharedPreferences,
        private val gson: Gson
) : LocalGeofenceStore {

    private val prefsKey = "com.brireto.ACTIVE_GEOFENCE_ID"

    override fun addGeofence(localGeofence: LocalGeofence) {
        sharedPrefs.edit()
                .putString(prefsKey, gson.toJson(localGeofence))
                .apply()
    }

    override fun removeActiveGeofence() {
        sharedPrefs.edit()
                .remove(prefsKey)
                .apply()
    }

    override fun getActiveGeofence(): LocalGeofence? {
        return sharedPrefs.getString(prefsKey, null)?.let {
            try {
                gson.fromJson(it, LocalGeofence::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
        }
    }
}
