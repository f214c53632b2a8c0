/*
 * Forwards a message to BriretoCrashLogger.log and is callable statically from Java.
 */
package com.brireto.library

object Logging {
    @JvmStatic
    fun log(message: String) {
        BriretoCrashLogger.log(message)
    }
}
