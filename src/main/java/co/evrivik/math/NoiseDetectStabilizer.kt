/*
 * Smooths a stream of vectors per component, following steady motion and damping jittery motion.
 * Instances are immutable, so callers must keep the stabilizer returned with each output and use
 * it for the next value.
 */
package co.evrivik.math

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sign

class NoiseDetectStabilizer<T : Vec<T>> private constructor(
    private val base: Float,
    private val sampleCount: Int,
    private val last: T?,
    private val samples: List<T>
) : Stabilizer<T> {
    /**
     * base is (1 - smoothing)^(-1/noise²), so a measured noise n yields weight (1 -
     * smoothing)^(n²/noise²). With smoothing 0.5 and noise 2, n = 2 gives 0.5, and n = 0 gives 1,
     * which takes the new value outright.
     */
    constructor(smoothing: Float, noise: Float, sampleCount: Int) : this(
        (1 - smoothing).toDouble().pow((-1 / (noise * noise)).toDouble()).toFloat(),
        sampleCount, null, listOf()
    )

    // Keeps at most sampleCount samples, dropping the oldest one first.
    private fun updatedSamples(newValue: T): List<T> =
        (if (samples.size >= sampleCount) samples.drop(1) else samples) + listOf(newValue)

    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> {
        return if (last != null) {
            val nextSamples = updatedSamples(newValue)
            val factor = computeNoise(nextSamples).elementWise {
                base.toDouble().pow((-it*it).toDouble()).toFloat()
            }
            val nextLast = last * (factor.elementWise { 1 - it }) + newValue * factor
            Pair(NoiseDetectStabilizer(base, sampleCount, nextLast, nextSamples), nextLast)
        } else {
            // The first value passes through unchanged and is not added to the sample window.
            Pair(NoiseDetectStabilizer(base, sampleCount, newValue, samples), newValue)
        }
    }
    private companion object {
        // Total movement per component, scaled by how often its direction flipped.
        private fun <T : Vec<T>> computeNoise(samples: List<T>): T {
            var noise: T = samples[0].zero()
            var jitter: T = noise
            var lastDiff: T = noise;
            samples.forEachIndexed { i, sample ->
                if (i > 0) {
                    val diff = sample - samples[i - 1]
                    noise += diff.elementWise { abs(it) }
                    val signum = diff.elementWise { sign(it) }
                    jitter += signum.elementWise(lastDiff) { a, b -> if (a*b < 0) 1f else 0f}
                    lastDiff = signum;
                }
            }
            // With n samples there are n - 2 consecutive diff pairs, so jitter becomes a flip
            // fraction. Samples 0,1,0,1 give 3 × 2/2 = 3.
            val jitterFactor = 1f / max(1, samples.size - 2)

            return noise * (jitter * jitterFactor)
        }
    }
}
