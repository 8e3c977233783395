/*
 * Sends a message to Android's Log at the priority for its level, tagged with the caller's class,
 * method, file and line taken from a stack trace; Logger calls this after its own checks.
 */
package co.evrivik.logging

import android.util.Log

internal class InternalLogger {
    companion object {
        private fun getTag(e: Exception): String {
            if (e.stackTrace.isEmpty()) {
                return "Logger"
            }

            // first frame outside the logging classes and the originating class
            e.stackTrace.forEach {
                if (it.className.contains("Logger").not() && it.className.contains(e.stackTrace[0].className).not()) {
                    if (it.fileName != null) {
                        return "${it.className.baseClassName()}.${it.methodName}(${it.fileName}:${it.lineNumber})"
                    }
                }
            }
            return "Logger"
        }

        private fun String.baseClassName() = this.split('.').last()

        fun log(level: LogLevel, message: String, logStackTrace: Exception? = null) {
            // A fresh Exception records the current call stack, so the tag points at the code that
            // logged.
            val tag = getTag(logStackTrace ?: Exception())
            when (level) {
                LogLevel.Debug -> Log.d(tag, message)
                LogLevel.Internal -> Log.i(tag, message)
                LogLevel.Info -> Log.i(tag, message)
                LogLevel.Warning -> Log.w(tag, message)
                LogLevel.Error -> Log.e(tag, message)
            }
        }
    }
}
