/*
 * Sets each listed blendshape to zero in a copy, adding it if absent, and returns itself.
 */
package co.evrivik.tracker.internal

class BPDisable(private val bsToDisable: Iterable<String>): BlendshapeProcessor {
    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val out = blendshapes.toMutableMap()

        for (bs in bsToDisable) {
            out[bs] = 0f
        }

        return Pair(this, out)
    }

}
