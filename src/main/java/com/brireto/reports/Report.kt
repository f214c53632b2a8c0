/*
 * Holds one report's download entries and timestamp strings, and turns those timestamps into
 * display text. Each timestamp that contains a '.' loses its last three characters and is then
 * parsed as UTC with the shared parseFormat. Start and finish are shown in UTC, while created and
 * expires are shown in the device's time zone, read once when the companion is initialized. The
 * public string methods take a caller-supplied format string: generatedString and expiresString
 * fill two placeholders with date then time, and labeledDateRangeString fills one placeholder with
 * the result of dateRangeString.
 */
package com.brireto.reports

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class Report(
        val allReportsZip: String,
        @SerializedName("auditsafe_pdf") val auditSafePdf: String,
        val expenseCsv: String,
        val receiptsZip: String,
        val tripsCsv: String,
        val created: String,
        private val expires: String,
        val start: String? = null,
        val finish: String? = null,
        val personal: Boolean? = null,
        val business: String? = null,
        val categories: String? = null
) {

    companion object {
        val parseFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val localTimeZone: TimeZone = Calendar.getInstance().timeZone

        val startFinishDisplay: SimpleDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val displayDateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.US).apply {
            timeZone = localTimeZone
        }

        val displayTimeFormat = SimpleDateFormat("h:mm a", Locale.US).apply {
            timeZone = localTimeZone
        }
    }

    /**
     * Drops the last seven characters, so a 26-character value keeps its first 19.
     */
    private fun createdStringNoMicroseconds(): String {
        val indexOfMicrosecondsWithFirstDecimal = created.length - 7
        return created.substring(0, indexOfMicrosecondsWithFirstDecimal)
    }

    /**
     * Yields null when either bound is missing or when parsing or formatting throws, so callers
     * can hide the range instead of failing.
     */
    fun dateRangeString(): String? {
        try {
            if (start != null && finish != null) {
                return "${startFinishDisplay.format(startDate)} - ${startFinishDisplay.format(finishDate)}"
            }
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Returns null rather than a half-filled label when there is no usable range.
     */
    fun labeledDateRangeString(formatString: String): String? {
        dateRangeString()?.let {
            return String.format(formatString, it)
        }
        return null
    }

    fun generatedString(formatString: String): String {
        return String.format(formatString, displayDateFormat.format(createDate), displayTimeFormat.format(createDate))
    }

    fun expiresString(formatString: String): String {
        return String.format(formatString, displayDateFormat.format(expiresDate), displayTimeFormat.format(expiresDate))
    }

    /**
     * A 26-character value with a '.' keeps 23 characters; parsing stops at the end of the seconds
     * pattern, so the leftover fraction is ignored. A failed parse throws here, unlike
     * expiresDate, which falls back to the current time when parse yields null.
     */
    private val createDate: Date
        get() {
            val justSeconds = if (created.contains('.')) {
                val indexOfMicroseconds = created.length - 3
                created.substring(0, indexOfMicroseconds)
            } else {
                created
            }
            return parseFormat.parse(justSeconds)!!
        }

    private val expiresDate: Date
        get() {
            val justSeconds = if (expires.contains('.')) {
                val indexOfMicroseconds = expires.length - 3
                expires.substring(0, indexOfMicroseconds)
            } else {
                expires
            }
            return parseFormat.parse(justSeconds) ?: Date()
        }

    private val startDate: Date?
        get() {
            start?.let {
                val justSeconds = if (start.contains('.')) {
                    val indexOfMicroseconds = start.length - 3
                    start.substring(0, indexOfMicroseconds)
                } else {
                    start
                }
                return parseFormat.parse(justSeconds)
            }
            return null
        }


    private val finishDate: Date?
        get() {
            finish?.let {
                val justSeconds = if (finish.contains('.')) {
                    val indexOfMicroseconds = finish.length - 3
                    finish.substring(0, indexOfMicroseconds)
                } else {
                    finish
                }
                return parseFormat.parse(justSeconds)
            }
            return null
        }

    /**
     * True only when all three optional filters are present; any one null gives false.
     */
    fun hasOptions(): Boolean
            = business != null && categories != null && personal != null

}
