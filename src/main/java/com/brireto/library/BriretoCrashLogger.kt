package com.brireto.library

import android.util.Log

/**
 * Crash and message reporting. Nothing leaves the device: entries go to the system log, tagged
 * with the signed-in user.
 */
object BriretoCrashLogger {

    private const val TAG = "CrashLogger"

    private var userIdentifier: String? = null
    private var userEmail: String? = null

    fun logException(throwable: Throwable) {
        Log.e(TAG, "user $userIdentifier $userEmail", throwable)
    }

    fun logMessageToServerTracker(message: String) {
        Log.w(TAG, message)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun setUserIdentifier(identifier: String) {
        userIdentifier = identifier
    }

    fun setUserEmail(email: String?) {
        userEmail = email
    }
}

/**
 * Older entry point to the same logger.
 */
class CrashLogger private constructor() {

    fun log(message: String) = BriretoCrashLogger.log(message)

    fun logException(throwable: Throwable) = BriretoCrashLogger.logException(throwable)

    companion object {
        private val INSTANCE = CrashLogger()

        @JvmStatic
        fun instance(): CrashLogger = INSTANCE
    }
}
