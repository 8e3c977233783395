package co.evrivik.logging

import co.evrivik.system.timeMillis

/**
 * start defaults to timeMillis when the object is built, e.g. via Logger.time().
 */
class TimeLogger(private val start: Long = timeMillis) {
    fun log(level: LogLevel, message: String, logStackTrace: Exception? = null) {
        // Elapsed time is measured from the same start on every call, never reset: built at 1000,
        // logged at 1250, "Loaded" becomes "Loaded (250 ms)".
        Logger.log(level, "$message (${timeMillis - start} ms)", logStackTrace)
    }

    fun debug(message: String) = log(LogLevel.Debug, message)
    fun internal(message: String) = log(LogLevel.Internal, message)
    fun info(message: String) = log(LogLevel.Info, message)
    fun warning(message: String) = log(LogLevel.Warning, message)
    fun error(message: String) = log(LogLevel.Error, message)
}
