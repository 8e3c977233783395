/*
 * Passes values through unchanged until interval seconds have passed since the last mapped call,
 * then maps the value with the number of calls in that span and the elapsed seconds, and restarts
 * the span.
 */
package co.evrivik.system

import co.evrivik.async.AtomicInt
import co.evrivik.async.AtomicReference

class Ticker {

    private val interval: Double
    private val timer: AtomicReference<Timer> = AtomicReference(Timer.start())
    private val count: AtomicInt = AtomicInt(0)

    constructor(interval: Double) {
        this.interval = interval
    }

    fun <T> tick(value: T, mapper: TickerMapper<T>): T {
        val c = count.addAndGet(1)
        val t = this.timer.get().tick()
        // The stored timer is replaced only when mapping, so elapsed counts from the last mapped
        // call. For example, with interval 1.0 and calls at 0.4, 0.8 and 1.2 s, the third call
        // maps with a count of 3.
        if (t.elapsed < interval) {
            return value
        }

        this.timer.set(t)
        this.count.set(0)
        return mapper(value, c, t.elapsed)
    }

    fun <T> tick(value: T, mapper: (T) -> T): T = tick(value) { v, _, _ -> mapper(v) }
}
