package co.evrivik.tracker.internal

/**
 * Output of the tracker network.
 *
 * @param blendshapes Blendshape values by name.
 * @param transforms Transform values produced by the network.
 * @param isFace Face presence value.
 */
internal class TrackerNetResult(
    val blendshapes: Map<String, Float>,
    val transforms: FloatArray,
    val isFace: Float
)
