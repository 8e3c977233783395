/*
 * Receives the throttled value, its call count and the elapsed seconds.
 */
package co.evrivik.system

fun interface TickerMapper<T> {
    operator fun invoke(value: T, tickCount: Int, elapsed: Double): T
}
