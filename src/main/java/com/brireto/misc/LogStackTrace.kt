package com.brireto.misc

/**
 * Error handler that only prints the stack trace; the error is swallowed.
 */
object LogStackTrace : Function1<Throwable, Unit> {
    override fun invoke(p1: Throwable) {
        p1.printStackTrace()
    }
}
