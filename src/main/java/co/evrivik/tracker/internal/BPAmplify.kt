package co.evrivik.tracker.internal

/**
 * Maps each blendshape name to s-curve parameters stiffness, lower, upper and an optional centre.
 */
class BPAmplify(private val bsToAmplify: Map<String, List<Float>>): BlendshapeProcessor {
    override fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>> {
        val out = blendshapes.toMutableMap()

        for ((bsName, params) in bsToAmplify) {
            // A name missing from the input is curved from 0 and added to the output.
            val f = blendshapes[bsName] ?: 0f

            if (params.size == 3) {
                out[bsName] = sCurve(f, params[0], params[1], params[2])
            } else {
                out[bsName] = sCurve(f, params[0], params[1], params[2], params[3])
            }
        }

        return Pair(this, out)
    }
}
