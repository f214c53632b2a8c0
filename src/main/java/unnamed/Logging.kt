/*
 * Passes a debug message to Timber under the tag the caller gives.
 */
package unnamed

import timber.log.Timber

object Logging {
    fun debug(tag: String, message: String) {
        Timber.tag(tag).d(message)
    }
}
