/*
 * Runs both inner stabilizers on each value and mixes their results per element by a sigmoid of
 * the distance above the threshold, returning a new instance that holds the updated inner
 * stabilizers.
 */
package co.evrivik.math

import kotlin.math.exp

/**
 * Combines two stabilizers using a smooth transition around the given threshold.
 */
class ThresholdStabilizer<T : Vec<T>>(
    private val below: Stabilizer<T>,
    private val above: Stabilizer<T>,
    private val threshold: Float
) : Stabilizer<T> {

    override fun stabilize(newValue: T): Pair<Stabilizer<T>, T> {
        val (below, b) = below.stabilize(newValue)
        val (above, a) = above.stabilize(newValue)
        // At the threshold the sigmoid is 0.5, so both results weigh equally there.
        val w = newValue.elementWise { sigmoid(it - threshold) }
        return ThresholdStabilizer(
            below, above, threshold
        ) to (b * (1 - w) + a * w)
    }

    private companion object {
        private fun sigmoid(x: Float): Float = 1 / (1 + exp(-x))
    }
}
