/*
 * Shorthand entry points into Logger for each level, plus helpers that unwrap a Try, directly or
 * inside a Future, and log the failure case.
 */
package co.evrivik.logging

import co.evrivik.async.Future
import co.evrivik.functional.Try

inline fun Logger.Companion.time() = TimeLogger()

fun Logger.Companion.debug(message: String) = Logger.log(LogLevel.Debug, message)

fun Logger.Companion.internal(message: String) = Logger.log(LogLevel.Internal, message)

fun Logger.Companion.info(message: String) = Logger.log(LogLevel.Info, message)

fun Logger.Companion.warning(message: String) = Logger.log(LogLevel.Warning, message)

fun Logger.Companion.error(message: String) = Logger.log(LogLevel.Error, message)

/**
 * The message is the exception's toString, a newline, then its full stack trace.
 */
fun Logger.Companion.error(error: Exception) = Logger.log(LogLevel.Error, error.toString() + "\n" + error.stacktrace())

fun Logger.Companion.error(message: String, error: Exception) = Logger.log(LogLevel.Error, message + ": " + error + "\n" + error.stacktrace())

internal fun Exception.stacktrace(): String = stackTraceToString()

/**
 * On Error it logs and yields null in place of a value. With a prefix the text is "prefix: error "
 * plus the stack trace only at Error level; without one it is the Try's own toString.
 */
private fun <T> logFailure(t: Try<T>, level: LogLevel, prefix: String? = null, logStackTrace: Exception? = null): T = when (t) {
    is Try.Error -> {
        Logger.log(level, prefix?.let { "$prefix: ${t.error} " + if (level == LogLevel.Error) "\n" + t.error.stacktrace() else "" } ?: t.toString(), logStackTrace)
        null
    }
    is Try.Value -> t.value
} as T

/**
 * Maps the Future's eventual Try through the same unwrap-and-log step. No logStackTrace is passed,
 * so the tag comes from the logging call's own stack.
 */
private fun <T> logFailure(future: Future<Try<T>>, level: LogLevel, prefix: String? = null): Future<T> = future.useOriginalQueueAndMap {
    logFailure(it, level, prefix)
}

fun <T> Try<T>.logError(prefix: String? = null): T = logFailure(this, LogLevel.Error, prefix)

infix fun <T> Try<T>.logWarning(prefix: String? = null): T = logFailure(this, LogLevel.Warning, prefix)

fun <T> Try<T>.logInfo(prefix: String? = null): T = logFailure(this, LogLevel.Info, prefix)

fun <T> Try<T>.logDebug(prefix: String? = null): T = logFailure(this, LogLevel.Debug, prefix)

fun <T> Try<T>.logInternal(prefix: String? = null): T = logFailure(this, LogLevel.Internal, prefix)

fun <T> Future<Try<T>>.logError(prefix: String? = null): Future<T> = logFailure(this, LogLevel.Error, prefix)

fun <T> Future<Try<T>>.logWarning(prefix: String? = null): Future<T> = logFailure(this, LogLevel.Warning, prefix)

fun <T> Future<Try<T>>.logInfo(prefix: String? = null): Future<T> = logFailure(this, LogLevel.Info, prefix)

fun <T> Future<Try<T>>.logDebug(prefix: String? = null): Future<T> = logFailure(this, LogLevel.Debug, prefix)

fun <T> Future<Try<T>>.logInternal(prefix: String? = null): Future<T> = logFailure(this, LogLevel.Internal, prefix)
