/*
 * Error handler that logs the throwable through Timber at error level, then passes it to the crash
 * logger.
 */
package com.brireto.taxbotvoice.ble

import com.brireto.library.BriretoCrashLogger
import timber.log.Timber

internal object TripErrorReporter : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error)
        BriretoCrashLogger.logException(error)
    }
}
