/*
 * Holds shared settings keys, request codes and unit labels, and reads the vehicle threshold from
 * the default shared preferences.
 */
package com.brireto.settings

import android.content.Context
import android.preference.PreferenceManager

class SettingsView {
    companion object {
        private const val VEHICLE_THRESHOLD_KEY = "com.brireto.VEHICLE_THRESHOLD"
        /**
         * Returns 40 when no value has been stored under the threshold key.
         */
        fun getVehicleConfidence(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getInt(VEHICLE_THRESHOLD_KEY, 40)

        const val FIRST_SMART_MATCH_VISIT = "com.brireto.preferences.FIRST_SMART_MATCH_VISIT"
        
        
        const val REQUEST_VEHICLE = 23492
        const val REQUEST_BUSINESS = 45789

        const val UNIT_MILES = "mi"
        const val UNIT_KILOMETERS = "km"
        const val UNIT_USD = "USD"
        const val UNIT_CAD = "CAD"
    }
}
