/*
 * Scales down each second blendshape by the first's value times the weight. For example, first
 * 0.5, weight 0.8 and second 0.6 give 0.36. Triples apply in order to the updated map.
 */
package co.evrivik.tracker.internal

/**
 * Dynamically reduces the second blendshape value based on the first
 */
class BPFixConflictingPreferringFirst(private val bsToFix: Iterable<Triple<String, String, Float>>) : BlendshapeProcessor {
    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val out = blendshapes.toMutableMap()

        for (n in bsToFix) {
            val f1 = out[n.first] ?: 0f
            val f2 = out[n.second] ?: 0f
            out[n.second] = f2 * (1f - f1 * n.third)
        }

        return Pair(this, out)
    }

}
