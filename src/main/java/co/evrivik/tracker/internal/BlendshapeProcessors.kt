/*
 * sCurve clamps the input to 0..1 and blends two easing curves, x^lower near zero and
 * 1-(1-x)^upper near one. symmetricCurve, which rises from 0 through centre to 1, sets the weight
 * of each.
 */
package co.evrivik.tracker.internal

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

fun sCurve(value: Float, stiffness: Float, lower: Float, upper: Float, centre: Float = 0.5f): Float {
    val x = max(0.0f, min(1.0f, value)) // clamp between 0 and 1
    return x.pow(lower)*(1.0f - symmetricCurve(centre, stiffness, x)) +
            (1.0f - (1.0f - x).pow(upper))*symmetricCurve(centre, stiffness, x)
}

private fun scaledPow(exponent: Float, value: Float, base: Float): Float {
    return base*(value/base).pow(exponent)
}

/**
 * Gives limit when x equals limit. With limit 0.5, exponent 2 and x 0.25, it returns 0.5·0.5² =
 * 0.125.
 */
private fun symmetricCurve(limit: Float, exponent: Float, x: Float): Float {
    return if (x <= limit) {
        scaledPow(exponent, x, limit)
    } else {
        1.0f - scaledPow(exponent, 1.0f - x, 1.0f - limit)
    }
}
