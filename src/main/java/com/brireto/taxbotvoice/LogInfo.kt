/*
 * Log entry whose dateTime formats unixTime, read as seconds, with dateTimeFormat.
 */
package com.brireto.taxbotvoice

import java.util.Date

data class LogInfo(val message: String, val tripDescription: String?, val unixTime: Long) {
    val dateTime = dateTimeFormat.format(Date(unixTime * 1000))
}
