/*
 * Error callback that prints the throwable's stack trace to standard error.
 */
package com.brireto.misc

object LogStackTrace : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
