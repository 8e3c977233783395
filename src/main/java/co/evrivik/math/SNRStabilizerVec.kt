/*
 * Works like the scalar-parameter stabilizer, but smoothing and snr are given as vectors, so each
 * component gets its own noise level and blend.
 */
package co.evrivik.math

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

class SNRStabilizerVec<T : Vec<T>> private constructor(
    private val smoothing: T,
    private val scale: T,
    private val last: T?,
) : Stabilizer<T> {

    constructor(
        smoothing: T,
        snr: T,
        signalSmoothingRatio: Float = 0.01f,
    ) : this(smoothing, sqrt(-ln(signalSmoothingRatio)) / snr, null)

    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> = last?.let { last ->
        val scaledDistance = (last - newValue) * scale
        // Here smoothing is multiplied in after the Gaussian weight, per component. The result is
        // the share of last that is kept.
        val rateOfChange = scaledDistance.elementWise { x ->
            exp(-x * x)
        } * smoothing
        val stabilized = last * rateOfChange + newValue * (1 - rateOfChange)
        Pair(SNRStabilizerVec(smoothing, scale, stabilized), stabilized)
    } ?: Pair(SNRStabilizerVec(smoothing, scale, newValue), newValue)
}
