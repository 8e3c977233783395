/*
 * For each configured pair, averages the two blendshape values while both are weak and keeps them
 * apart as the stronger one nears 1. A missing name reads as 0 and is still written to the output
 * copy.
 */
package co.evrivik.tracker.internal

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class BPSymmetriseMax(
    private val bsToSymmetrise: Iterable<Pair<String, String>>,
    private val power: Float = 8.0f,
) : BlendshapeProcessor {

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val newBlendshapes = blendshapes.toMutableMap()
        for ((name1, name2) in bsToSymmetrise) {
            val value1 = blendshapes[name1] ?: 0.0f
            val value2 = blendshapes[name2] ?: 0.0f

            // Values 0.3 and 0.1: 0.3^8 ≈ 6.6e-5, so both become about 0.2; a value of 1 or more
            // gives mix 1 and leaves the pair unchanged.
            val mix = min(1.0f, max(value1, value2)).pow(power)
            val norm = (1.0f - mix) * (value1 + value2) * 0.5f

            newBlendshapes[name1] = value1 * mix + norm
            newBlendshapes[name2] = value2 * mix + norm
        }

        return this to newBlendshapes
    }
}
