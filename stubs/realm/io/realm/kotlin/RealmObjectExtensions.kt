// Stands in for Realm's Kotlin extensions (io.realm.kotlin); the store behind them is in-memory.
package io.realm.kotlin

import io.realm.RealmModel
import io.realm.RealmObject

fun RealmModel.deleteFromRealm() = RealmObject.deleteFromRealm(this)
