/*
 * Smooths a stream of vectors without mutation. Each stabilize call returns the blended value
 * together with a new stabilizer holding it, so callers must keep that returned stabilizer. The
 * first value passes through unchanged.
 */
package co.evrivik.math

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

class SNRStabilizer<T : Vec<T>> private constructor(
    private val smoothing: Float,
    private val scale: Float,
    private val last: T?,
) : Stabilizer<T> {

    /**
     * A jump of size snr gives exp(-x²) equal to signalSmoothingRatio, so only that fraction of
     * smoothing carries over.
     */
    constructor(
        smoothing: Float,
        snr: Float,
        signalSmoothingRatio: Float = 0.01f,
    ) : this(smoothing, sqrt(-ln(signalSmoothingRatio)) / snr, null)

    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> = last?.let { last ->
        val scaledDistance = (last - newValue) * scale
        // Large jumps relative to the noise level keep little of the previous value
        val rateOfChange = scaledDistance.elementWise { x ->
            exp(-x * x) * smoothing
        }
        val stabilized = last * rateOfChange + newValue * (1 - rateOfChange)
        Pair(SNRStabilizer(smoothing, scale, stabilized), stabilized)
    } ?: Pair(SNRStabilizer(smoothing, scale, newValue), newValue)
}
