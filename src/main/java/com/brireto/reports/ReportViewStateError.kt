/*
 * Error view state holding the message as an Int resource reference.
 */
package com.brireto.reports

data class ReportViewStateError(val messageResource: Int): ReportViewState()
