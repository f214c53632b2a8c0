/*
 * Logging contract with tagged local levels and separate message and exception reporting to a
 * server.
 */
package unnamed

interface AppLog {
    fun logToServer(message: String)
    fun logExceptionToServer(ex: Exception)
    fun warning(tag: String, message: String)
    fun error(tag: String, message: String, throwable: Throwable? = null)
    fun debug(tag: String, message: String)
}
