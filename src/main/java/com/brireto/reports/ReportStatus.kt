/*
 * Whether a report is building, plus an optional expiry string.
 */
package com.brireto.reports

data class ReportStatus(val building: Boolean, val expires: String?)
