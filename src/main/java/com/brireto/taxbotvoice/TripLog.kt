/*
 * Pairs a trip id with the mutable list of log entries recorded for it.
 */
package com.brireto.taxbotvoice

data class TripLog(
    val id: Long,
    val logs: MutableList<LogInfo>
)
