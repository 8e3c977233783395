/*
 * Global logging front end: every message goes to each registered listener, and is printed through
 * InternalLogger only if it meets the level threshold. Listeners, threshold and print flag are
 * shared process-wide in atomic holders.
 */
package co.evrivik.logging

import co.evrivik.async.AtomicInt
import co.evrivik.async.AtomicReference
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

class Logger {
    companion object {
        /**
         * Immutable list swapped as a whole, so a call iterates a snapshot and listeners added
         * mid-call are not seen until the next call.
         */
        private val logListeners = AtomicReference<PersistentList<(LogLevel, String) -> Unit>>(persistentListOf())
        private val logLevelRef = AtomicReference(LogLevel.Info)
        private val printLogWithListenersRef = AtomicInt(0)

        var logLevel: LogLevel
            get() = logLevelRef.get()
            set(value) = logLevelRef.set(value)

        var printLogWithListeners: Boolean
            get() = printLogWithListenersRef.get() == 1
            set(value) = printLogWithListenersRef.set(if (value) 1 else 0)

        fun log(level: LogLevel, message: String, logStackTrace: Exception? = null) {
            // notify listeners (if any)
            val listeners = logListeners.get()
            for (listener in listeners) {
                listener(level, message)
            }

            // Enum order sets the threshold: with the default Info, Debug and Internal go only to
            // listeners. Once any listener exists, nothing prints unless printLogWithListeners is
            // true.
            if (level >= logLevel && (listeners.isEmpty() || printLogWithListeners)) {
                InternalLogger.log(level, message, logStackTrace)
            }
        }

        fun addLogListener(l: (LogLevel, String) -> Unit) {
            logListeners.getAndUpdate {
                it.add(l)
            }
        }

        /**
         * Removal matches by equality, so pass the same function instance that was added; a new
         * lambda with the same body is not removed.
         */
        fun removeLogListener(l: (LogLevel, String) -> Unit) {
            logListeners.getAndUpdate {
                it.remove(l)
            }
        }
    }
}
