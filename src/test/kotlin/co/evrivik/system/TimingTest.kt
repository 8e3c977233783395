/*
 * Checks the timing helpers against real sleeps. It covers ticks that measure seconds since the
 * previous tick, FPS and Ticker, which act once per window, and a logger that appends elapsed
 * milliseconds to messages heard by Logger's listeners. It also checks the UTC day count since the
 * Unix epoch.
 */
package co.evrivik.system

import co.evrivik.logging.LogLevel
import co.evrivik.logging.Logger
import co.evrivik.logging.TimeLogger
import co.evrivik.logging.time
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneOffset

class TimingTest {
    // Windows are 0.3 s; the tests sleep 0.4 s to pass one and expect no stall of 0.3 s between quick calls.
    private val interval = 0.3

    @Test
    fun timerTicksMeasureSecondsSinceThePreviousTick() {
        val start = Timer.start()
        Thread.sleep(150)
        val first = start.tick()
        val second = first.tick()
        assertTrue("${first.elapsed}", first.elapsed >= 0.15 && first.elapsed < 10)
        // The second tick follows the first at once, so it measures less than the 150 ms slept.
        assertTrue("${second.elapsed}", second.elapsed < first.elapsed)
    }

    @Test
    fun fpsReportsFramesPerSecondOncePerInterval() {
        val fps = FPS(interval)
        val reports = mutableListOf<Double>()
        repeat(5) { fps.tick { reports.add(it) } }
        // Five quick frames fall inside the first window, so nothing is reported yet.
        assertEquals(emptyList<Double>(), reports)
        Thread.sleep(400)
        fps.tick { reports.add(it) }
        // 6 frames over at least 0.4 s.
        assertEquals(1, reports.size)
        assertTrue("${reports[0]}", reports[0] > 0 && reports[0] <= 6 / 0.4)
        fps.tick { reports.add(it) }
        Thread.sleep(400)
        fps.tick { reports.add(it) }
        // The next window counts only its own 2 frames.
        assertEquals(2, reports.size)
        assertTrue("${reports[1]}", reports[1] > 0 && reports[1] <= 2 / 0.4)
    }

    @Test
    fun tickerRunsTheMapperOncePerIntervalWithTheCallCount() {
        val ticker = Ticker(interval)
        val runs = mutableListOf<Pair<Int, Double>>()
        val mapper = TickerMapper<String> { value, count, elapsed -> runs.add(count to elapsed); "$value!" }
        // Until a window has passed, tick returns the value unchanged and skips the mapper.
        assertEquals(listOf("a", "b", "c"), listOf("a", "b", "c").map { ticker.tick(it, mapper) })
        Thread.sleep(400)
        assertEquals("d!", ticker.tick("d", mapper))
        assertEquals("e", ticker.tick("e", mapper))
        assertEquals(1, runs.size)
        // The count 4 covers 'a', 'b', 'c' and 'd', and 'e', returned as is, opens the next
        // window.
        assertEquals(4, runs[0].first)
        assertTrue("${runs[0].second}", runs[0].second >= 0.4)
        Thread.sleep(400)
        assertEquals("F", ticker.tick("f") { it.uppercase() })
    }

    @Test
    fun timeLoggerAppendsMillisecondsSinceItsStart() {
        val heard = mutableListOf<Pair<LogLevel, String>>()
        val listener: (LogLevel, String) -> Unit = { level, message -> heard.add(level to message) }
        Logger.addLogListener(listener)
        try {
            // Starting the logger 250 ms in the past makes the appended time at least 250.
            TimeLogger(timeMillis - 250).info("loaded")
            Logger.time().warning("quick")
        } finally {
            // Removing the listener in finally keeps it from hearing later logs, even if logging
            // throws.
            Logger.removeLogListener(listener)
        }
        val ms = Regex("""loaded \((\d+) ms\)""").matchEntire(heard[0].second)!!.groupValues[1].toLong()
        assertTrue("$ms", ms in 250..10_000)
        assertEquals(LogLevel.Info, heard[0].first)
        assertTrue(heard[1].second, heard[1].first == LogLevel.Warning && heard[1].second.matches(Regex("""quick \(\d+ ms\)""")))
    }

    @Test
    fun daysSinceUnixEpochCountsWholeUtcDays() {
        val before = LocalDate.now(ZoneOffset.UTC).toEpochDay()
        val days = daysSinceUnixEpoch()
        // Accepting the day read either before or after the call covers a call that crosses UTC
        // midnight.
        assertTrue("$days", days == before || days == LocalDate.now(ZoneOffset.UTC).toEpochDay())
    }
}
