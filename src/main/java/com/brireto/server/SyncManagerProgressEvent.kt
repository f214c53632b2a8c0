/*
 * Sync event carrying a mutable float progress value.
 */
package com.brireto.server

class SyncManagerProgressEvent(var progress: Float) : SyncEvent()
