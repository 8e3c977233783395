/*
 * Wraps a persistent face tracker so that each frame's raw result passes through stabilizers for
 * position, scale and rotation, and through a blendshape processor. Stabilizers and processor
 * return successor instances instead of being updated here, and track bundles them with the inner
 * tracker's successor into a new wrapper. Callers should keep the returned tracker for the next
 * frame, or the smoothing history is lost.
 */
package co.evrivik.tracker

import co.evrivik.math.Quaternion
import co.evrivik.math.Stabilizer
import co.evrivik.math.Vec1
import co.evrivik.math.Vec2
import co.evrivik.tracker.internal.BlendshapeProcessor

/**
 * Wraps a tracker, stabilizing its position, scale and rotation and post-processing its blendshapes.
 */
class FaceTrackerProcessed(
    private val faceTracker: PersistentFaceTracker,
    private val stabilizerImagePosition: Stabilizer<Vec2>,
    private val stabilizerImageScale: Stabilizer<Vec1>,
    private val stabilizerRotation: Stabilizer<Quaternion>,
    private val blendshapeProcessor: BlendshapeProcessor,
) : PersistentFaceTracker {

    override val version: String get() = faceTracker.version

    override val blendshapeNames: List<String> get() = faceTracker.blendshapeNames

    override fun track(image: OpenGLTexture): FaceTrackerWithResult {
        // The inner tracker may return itself or a new instance carrying its own next state.
        val (innerTracker, innerResult) = faceTracker.track(image)

        // With no result, the existing stabilizers and processor are reused unchanged. This
        // wrapper is returned as is only when the inner tracker kept its identity.
        if (innerResult == null) {
            // Don't bother updating stabilizers or processors
            return FaceTrackerWithResult(
                if (innerTracker === faceTracker)
                    this
                else
                    FaceTrackerProcessed(
                        innerTracker,
                        stabilizerImagePosition,
                        stabilizerImageScale,
                        stabilizerRotation,
                        blendshapeProcessor
                    ),
                null
            )
        }

        val (newStabilizerImagePosition, stabilizedImagePosition) =
            stabilizerImagePosition.stabilize(innerResult.normalizedImagePosition)
        // Scale is boxed in Vec1 so it can use the same generic Stabilizer, then unboxed with .x
        // below.
        val (newStabilizerImageScale, stabilizedImageScale) =
            stabilizerImageScale.stabilize(Vec1(innerResult.normalizedImageScale))
        val (newStabilizerRotation, stabilizedRotation) =
            stabilizerRotation.stabilize(innerResult.rotationQuaternion)
        val (newBlendshapeProcessor, processedBlendshapes) =
            blendshapeProcessor.process(innerResult.blendshapes)

        // Confidence, face rectangle and crop values pass through unsmoothed. Input image size is
        // taken from the texture, not from the inner result.
        return FaceTrackerWithResult(
            FaceTrackerProcessed(
                innerTracker,
                newStabilizerImagePosition,
                newStabilizerImageScale,
                newStabilizerRotation,
                newBlendshapeProcessor
            ),
            FaceTrackerResult(
                processedBlendshapes,
                stabilizedImagePosition,
                stabilizedImageScale.x,
                stabilizedRotation,
                innerResult.confidence,
                Vec2(image.width, image.height),
                innerResult.faceRectangle,
                innerResult.positionInCrop,
                innerResult.scaleInCrop,
            )
        )
    }
}
