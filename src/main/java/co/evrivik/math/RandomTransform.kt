/*
 * A single-method contract mapping one float sample to another, callable like a function.
 */
package co.evrivik.math

fun interface RandomTransform {
    operator fun invoke(x: Float): Float
}
