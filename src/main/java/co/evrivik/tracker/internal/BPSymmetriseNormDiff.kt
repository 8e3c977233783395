/*
 * For each configured pair, pulls the two blendshape values toward their mean unless their
 * difference is large relative to the larger value. Because the difference is scaled by the larger
 * value, small and large activations are treated alike.
 */
package co.evrivik.tracker.internal

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class BPSymmetriseNormDiff(
    private val bsToSymmetrise: Iterable<Pair<String, String>>,
    private val power: Float = 8.0f,
) : BlendshapeProcessor {

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val newBlendshapes = blendshapes.toMutableMap()
        for ((name1, name2) in bsToSymmetrise) {
            val value1 = blendshapes[name1] ?: 0.0f
            val value2 = blendshapes[name2] ?: 0.0f

            // The 0.01 floor keeps the division finite when both values are near zero. For 0.8 and
            // 0.4, the ratio is 0.5 and 0.5^8 ≈ 0.0039, so both become about 0.6, just as 0.08 and
            // 0.04 both become about 0.06.
            val mix = min(1.0f, abs(value1 - value2) / max(max(value1, value2), 0.01f)).pow(power)
            val norm = (1.0f - mix) * (value1 + value2) * 0.5f

            newBlendshapes[name1] = value1 * mix + norm
            newBlendshapes[name2] = value2 * mix + norm
        }

        return this to newBlendshapes
    }
}
