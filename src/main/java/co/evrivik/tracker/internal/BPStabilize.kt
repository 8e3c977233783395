/*
 * Smooths the whole map with a shared stabilizer, then overrides listed names with per-name
 * stabilizers. These read the raw value, or 0 when it is missing. The successor stabilizers form
 * the returned BPStabilize, which callers must keep so that smoothing state carries forward.
 */
package co.evrivik.tracker.internal

import co.evrivik.blendshapes.ExpressionBlendshapes
import co.evrivik.math.Stabilizer
import co.evrivik.math.Vec1

class BPStabilize(
    private val defaultStabilizer: Stabilizer<ExpressionBlendshapes>,
    private val stabilizers: Map<String, Stabilizer<Vec1>>,
    ): BlendshapeProcessor {
    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val (defaultStabilizerAfter, stabilized) = defaultStabilizer.stabilize(ExpressionBlendshapes(blendshapes))

        val stabilizersAfter = mutableMapOf<String, Stabilizer<Vec1>>()
        val out = stabilized.blendshapes.toMutableMap()

        for ((bsName, stabilizer) in this.stabilizers) {
            val f = blendshapes[bsName]
            val (stabilizerAfter, stabilizedVec) = stabilizer.stabilize(Vec1(x = f ?: 0f))
            stabilizersAfter[bsName] = stabilizerAfter
            out[bsName] = stabilizedVec.x
        }

        return Pair(BPStabilize(defaultStabilizerAfter, stabilizersAfter), out)
    }
}
