/*
 * Sealed base shared by the sync status and progress events.
 */
package com.brireto.server

sealed class SyncEvent
