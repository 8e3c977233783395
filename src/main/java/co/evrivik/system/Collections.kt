package co.evrivik.system

import kotlin.ranges.coerceAtLeast

/**
 * Returns a list containing all elements except last [n] elements.
 */
fun <T> Collection<T>.dropLast(n: Int): List<T> {
    require(n >= 0) { "Requested element count $n is less than zero." }
    // An n larger than size yields an empty list rather than failing.
    return take((size - n).coerceAtLeast(0))
}
