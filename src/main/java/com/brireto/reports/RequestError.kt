/*
 * Immutable value pairing an integer status with an integer stringRes.
 */
package com.brireto.reports

data class RequestError(
        val status: Int,
        val stringRes: Int
)
