package com.brireto.model

import com.brireto.server.API
import java.util.Date

/**
 * A null string gives null, but a string not matching SERVER_DATE_FORMAT_UTC throws
 * ParseException.
 */
fun Institution.getCreatedDate() = this.created?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

/**
 * Uses the same format the getter parses.
 */
fun Institution.setCreatedDate(value: Date?) {
    this.created = API.SERVER_DATE_FORMAT_UTC.format(value)
}

fun Institution.Account.getLastUpdateDate() = this.lastUpdate?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

fun Institution.Account.setLastUpdateDate(value: Date?) {
    this.lastUpdate = API.SERVER_DATE_FORMAT_UTC.format(value)
}

fun Institution.Account.getModifiedDate() = this.modified?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

fun Institution.Account.setModifiedDate(value: Date?) {
    this.modified = API.SERVER_DATE_FORMAT_UTC.format(value)
}

fun Institution.Account.getCreatedDate() = this.created?.let { API.SERVER_DATE_FORMAT_UTC.parse(it) }

fun Institution.Account.setCreatedDate(value: Date?) {
    this.created = API.SERVER_DATE_FORMAT_UTC.format(value)
}
