/*
 * Interface for storing, reading and clearing the active local geofence.
 */
package com.brireto.trip

interface LocalGeofenceStore {

    fun addGeofence(localGeofence: LocalGeofence)
    fun removeActiveGeofence()
    fun getActiveGeofence(): LocalGeofence?
}
