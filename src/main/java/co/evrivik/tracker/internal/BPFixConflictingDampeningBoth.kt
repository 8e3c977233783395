package co.evrivik.tracker.internal

class BPFixConflictingDampeningBoth(private val bsToFix: Iterable<Pair<String, String>>) : BlendshapeProcessor {
    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val out = blendshapes.toMutableMap()

        // When neural net detects two conflicting blendshapes active we want to reduce the intensity of both of them proportionally
        for (n in bsToFix) {
            val f1 = out[n.first] ?: 0f
            val f2 = out[n.second] ?: 0f
            // Both lines use the values read before the update, e.g. 0.8 and 0.5 become 0.4 and
            // 0.1. Later pairs see what earlier pairs wrote.
            out[n.first] = (1f - f2) * f1
            out[n.second] = f2 * (1f - f1)
        }

        return Pair(this, out)
    }

}
