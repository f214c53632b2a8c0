/*
 * Realm-persisted recognition span keyed by pointStart, holding its data points plus start and end
 * values for the span and for location updates.
 */
package com.brireto.realm

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RecognitionData : RealmModel {
        @PrimaryKey
        var pointStart: Long = 0
        var dataPoints: RealmList<RecognitionDataPoint> = RealmList()
        var startLocationUpdates: Long = 0
        var pointEnd:Long = 0
        var endLocationUpdates:Long = 0

    /**
     * The comparison is strict: with pointStart 1000, pointEnd 1500 and a minimum of 500, the
     * result is false.
     */
    fun minimumDurationReached(minimumDuration : Long): Boolean {
        return pointEnd - pointStart > minimumDuration
    }

    // The stored flag is not persisted; reading it derives the state from startLocationUpdates
    @Ignore var startedLocationUpdates: Boolean = false
        get() =  startLocationUpdates > 0
}
