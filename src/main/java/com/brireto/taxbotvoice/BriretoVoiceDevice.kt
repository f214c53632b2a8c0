/*
 * Realm-stored voice device keyed by MAC address, with a name and a broken-bond flag.
 */
package com.brireto.taxbotvoice

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BriretoVoiceDevice : RealmObject() {
    var name = ""
    @PrimaryKey
    var macAddress = ""
    var brokenBond = false
}
