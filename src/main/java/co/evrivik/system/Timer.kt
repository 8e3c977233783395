/*
 * Read-only stopwatch snapshot. tick returns a new Timer starting now, whose elapsed field holds
 * the seconds since this timer started.
 */
package co.evrivik.system

class Timer {

    private val start: Long
    val elapsed: Double

    private constructor(start: Long, elapsed: Double) {
        this.start = start
        this.elapsed = elapsed
    }

    companion object {
        fun start(): Timer = Timer(timeMillis, 0.0)
    }

    fun tick(): Timer {
        val t = timeMillis
        val elapsed = (t - this.start).toDouble() / 1000.0
        return Timer(t, elapsed)
    }
}
