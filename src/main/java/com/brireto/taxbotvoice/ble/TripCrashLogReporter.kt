/*
 * Error handler that sends the throwable to the crash logger first, then logs it through Timber at
 * error level.
 */
package com.brireto.taxbotvoice.ble

import com.brireto.library.BriretoCrashLogger
import timber.log.Timber

internal object TripCrashLogReporter : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        BriretoCrashLogger.logException(error)
        Timber.e(error)
    }
}
