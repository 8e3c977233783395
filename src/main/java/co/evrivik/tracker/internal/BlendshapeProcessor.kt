/*
 * Transforms blendshape weights and returns the processor to call on the next frame.
 */
package co.evrivik.tracker.internal

interface BlendshapeProcessor {
    fun process(blendshapes: Map<String, Float>): Pair<BlendshapeProcessor, Map<String, Float>>
}
