/*
 * Builds a new float array of equal size, converting each double by index.
 */
package co.evrivik.tracker

fun DoubleArray.toFloatArray(): FloatArray {
    return FloatArray(size) { idx -> this[idx].toFloat() }
}
