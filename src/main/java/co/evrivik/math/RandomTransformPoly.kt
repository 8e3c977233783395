/*
 * Averages x^p with its mirror 1-(1-x)^p, where p = 1/(1+kurtosis). Kurtosis 0 returns x
 * unchanged.
 */
package co.evrivik.math

import kotlin.math.pow

class RandomTransformPoly(val kurtosis: Float) : RandomTransform {
    override operator fun invoke(x: Float): Float {
        val p = (1f / (1f + kurtosis)).toDouble()
        return (x.toDouble().pow(p).toFloat() + (1f - (1f - x).toDouble().pow(p).toFloat())) / 2
    }
}
