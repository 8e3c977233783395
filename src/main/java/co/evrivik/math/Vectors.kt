/*
 * Scalar-on-the-left operators and small helpers for Vec types. Each operator rewrites to one of
 * the vector's own methods, and flatten joins float arrays in order.
 */
package co.evrivik.math

import kotlin.math.max
import kotlin.math.min

operator fun <T: Vec<T>> Double.times(rhs: T) = rhs * this
/**
 * Divides the scalar by each element, using invDiv.
 */
operator fun <T: Vec<T>> Double.div(rhs: T) = rhs invDiv this
operator fun <T: Vec<T>> Double.plus(rhs: T) = rhs + this
/**
 * Computes s - v as (-v) + s, so 5 - (1, 2) gives (4, 3).
 */
operator fun <T: Vec<T>> Double.minus(rhs: T) = -rhs + this
operator fun <T: Vec<T>> Float.times(rhs: T) = rhs * this
operator fun <T: Vec<T>> Float.div(rhs: T) = rhs invDiv this
operator fun <T: Vec<T>> Float.plus(rhs: T) = rhs + this
operator fun <T: Vec<T>> Float.minus(rhs: T) = -rhs + this
operator fun <T: Vec<T>> Int.times(rhs: T) = rhs * this.toFloat()
operator fun <T: Vec<T>> Int.minus(rhs: T) = -rhs + this.toFloat()
fun <T: Vec<T>> min(a: T, b: T) = a.elementWise(b) { a, b -> min(a, b) }
fun <T: Vec<T>> max(a: T, b: T) = a.elementWise(b) { a, b -> max(a, b) }
/**
 * Allocates the total size once, then copies each array at the running offset i.
 */
fun Array<FloatArray>.flatten(): FloatArray = FloatArray(sumOf { it.size }).also { result ->
    var i = 0
    for (array in this) {
        array.copyInto(result, i)
        i += array.size
    }
}
fun List<FloatArray>.flatten(): FloatArray = FloatArray(sumOf { it.size }).also { result ->
    var i = 0
    for (array in this) {
        array.copyInto(result, i)
        i += array.size
    }
}
