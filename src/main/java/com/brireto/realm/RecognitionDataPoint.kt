/*
 * Realm-persisted recognition sample keyed by timestamp, carrying a confidence value and a type
 * code.
 */
package com.brireto.realm

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RecognitionDataPoint : RealmModel {
        @PrimaryKey
        var timestamp:Long = 0
        var confidence: Int = 0
        var type:Int = 4
}
