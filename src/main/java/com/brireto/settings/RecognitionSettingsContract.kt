/*
 * Declares the two sides of the recognition settings screen: view updates, and the handlers for
 * the user's selections.
 */
package com.brireto.settings

interface RecognitionSettingsContract {
    interface View {
        fun setUpdateInterval(index: Int)
        fun setStartSampleDuration(index: Int)
        fun setActivityPropertyValue(value: Int)
        fun requestActivityUpdates()
    }

    interface UserActionsListener {
        fun updateIntervalSelected(index: Int)
        fun startSampleSelected(index: Int)
        fun activityPropertySelected(index: Int)
        fun activityPropertyValueSelected(value: Int)
    }
}
