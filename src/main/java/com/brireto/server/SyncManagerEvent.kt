/*
 * Sync event carrying a message and a started, success or failure status.
 */
package com.brireto.server

class SyncManagerEvent(val message: String, val status: Status) : SyncEvent() {

    enum class Status {
        STARTED, SUCCESS, FAILURE
    }
}
