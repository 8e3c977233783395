/*
 * For each configured pair of names, pulls the two blendshape values toward their mean unless they
 * differ strongly. A weight from their clamped absolute difference raised to power decides how
 * much each value keeps; a missing name reads as 0 and is still written out.
 */
package co.evrivik.tracker.internal

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

class BPSymmetriseDiff(
    private val bsToSymmetrise: Iterable<Pair<String, String>>,
    private val power: Float = 8.0f,
) : BlendshapeProcessor {

    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val newBlendshapes = blendshapes.toMutableMap()
        // Values come from the input map, so a name in several pairs always starts from its
        // original value.
        for ((name1, name2) in bsToSymmetrise) {
            val value1 = blendshapes[name1] ?: 0.0f
            val value2 = blendshapes[name2] ?: 0.0f

            // Values 0.6 and 0.4 differ by 0.2, and 0.2^8 ≈ 2.6e-6, so both become about 0.5.
            val mix = min(1.0f, abs(value1 - value2)).pow(power)
            val norm = (1.0f - mix) * (value1 + value2) * 0.5f

            newBlendshapes[name1] = value1 * mix + norm
            newBlendshapes[name2] = value2 * mix + norm
        }

        return this to newBlendshapes
    }
}
