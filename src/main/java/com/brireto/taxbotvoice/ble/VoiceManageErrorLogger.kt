/*
 * Error handler that only logs the throwable through Timber at error level.
 */
package com.brireto.taxbotvoice.ble

import timber.log.Timber

internal object VoiceManageErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error)
    }
}
