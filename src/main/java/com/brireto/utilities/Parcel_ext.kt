/*
 * Stores a nullable Date in a Parcel as one long epoch-millisecond value, with -1 marking null.
 */
package com.brireto.utilities

import android.os.Parcel

import java.util.Date

fun Parcel.writeDate( date: Date?) {
    writeLong(date?.time ?: -1)
}

fun Parcel.readDate(): Date? {
    val date = readLong()
    return if (date != (-1).toLong()) Date(date) else null
}
