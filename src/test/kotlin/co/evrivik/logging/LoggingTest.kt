/*
 * Tests the global Logger. It checks which levels reach the Android log, captured here by
 * Robolectric's ShadowLog, and checks the tag naming the caller and its file and line. It checks
 * listeners that hear every level and by default replace printing, and the Try and Future helpers
 * that log a failure and yield null. Logger state is global, so @Before empties the captured log
 * and @After removes the listener and restores the Info level and the printing flag, otherwise one
 * test would leak into the next.
 */
package co.evrivik.logging

import android.util.Log
import co.evrivik.async.Future
import co.evrivik.functional.Try
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val heard = mutableListOf<Pair<LogLevel, String>>()
    /**
     * Adds under heard's own lock, the same lock the last check takes when it reads the list.
     */
    private val listener: (LogLevel, String) -> Unit = { level, message -> synchronized(heard) { heard.add(level to message) } }

    /**
     * Pairs of the Android priority constant and the printed message.
     */
    private fun printed() = ShadowLog.getLogs().map { it.type to it.msg }

    @Before
    fun clear() = ShadowLog.clear()

    @After
    fun restore() {
        Logger.removeLogListener(listener)
        Logger.logLevel = LogLevel.Info
        Logger.printLogWithListeners = false
    }

    @Test
    fun printsFromInfoUpTaggedWithTheCaller() {
        // The level is Info, so debug and internal messages are not printed.
        Logger.debug("hidden")
        Logger.internal("hidden too")
        Logger.info("shown")
        Logger.warning("careful")
        assertEquals(listOf(Log.INFO to "shown", Log.WARN to "careful"), printed())
        // The tag is the calling class and method followed by the file and line; the tag itself is
        // passed as the failure message.
        assertTrue(ShadowLog.getLogs()[0].tag, ShadowLog.getLogs()[0].tag.startsWith("LoggingTest.printsFromInfoUpTaggedWithTheCaller(LoggingTest.kt:"))
        ShadowLog.clear()
        Logger.logLevel = LogLevel.Debug
        Logger.debug("now shown")
        Logger.logLevel = LogLevel.Error
        Logger.warning("hidden")
        Logger.error("failed", IllegalStateException("boom"))
        // Exactly two lines are expected: the debug line printed under Debug, and the error, while
        // the warning is dropped under Error.
        val (type, message) = printed().let { assertEquals(2, it.size); it }.also { assertEquals(Log.DEBUG to "now shown", it[0]) }[1]
        assertEquals(Log.ERROR, type)
        // An error with a throwable prints the message, a colon and the exception, then the stack
        // trace on the lines after it.
        assertTrue(message, message.startsWith("failed: java.lang.IllegalStateException: boom\njava.lang.IllegalStateException: boom\n\tat "))
    }

    @Test
    fun listenersHearEveryLevelAndReplacePrintingUnlessAskedFor() {
        Logger.addLogListener(listener)
        Logger.debug("d")
        Logger.error("e")
        // The listener hears the debug message even though the level is Info, and nothing is
        // printed while a listener is attached.
        assertEquals(listOf(LogLevel.Debug to "d", LogLevel.Error to "e"), heard)
        assertEquals(emptyList<Pair<Int, String>>(), printed())
        Logger.printLogWithListeners = true
        Logger.debug("d2")
        Logger.info("i2")
        // With printing turned back on, the level filter still applies, so only i2 is printed.
        assertEquals(listOf(Log.INFO to "i2"), printed())
        Logger.removeLogListener(listener)
        Logger.info("after removal")
        // Four entries: d, e, d2 and i2; nothing is heard after removal.
        assertEquals(4, heard.size)
    }

    @Test
    fun tryLogHelpersLogFailuresAtTheirLevelAndYieldNull() {
        Logger.addLogListener(listener)
        // A success passes its value through and logs nothing.
        assertEquals(3, Try.success(3).logError("unused"))
        assertNull(Try.error<Int>("no file") logWarning "load")
        assertNull(Try.error<Int>("bad").logError("parse"))
        assertNull(Try.error<Int>("plain").logInfo())
        assertEquals(LogLevel.Warning to "load: java.lang.Exception: no file ", heard[0])
        assertEquals(LogLevel.Error, heard[1].first)
        assertTrue(heard[1].second, heard[1].second.startsWith("parse: java.lang.Exception: bad \njava.lang.Exception: bad\n\tat "))
        // Without a label, the logged text is the Try's own toString.
        assertEquals(LogLevel.Info to Try.error<Int>("plain").toString(), heard[2])
        assertEquals(3, heard.size)

        // The Future helper resolves to null for a failure and to the value for a success, and
        // only the failure is logged.
        assertNull(Future<Try<Int>>(Try.error("late")).logDebug("fetch").waitFor(10_000))
        assertEquals(5, Future<Try<Int>>(Try.success(5)).logDebug("fetch").waitFor(10_000))
        assertEquals(LogLevel.Debug to "fetch: java.lang.Exception: late ", synchronized(heard) { heard.last() })
    }
}
