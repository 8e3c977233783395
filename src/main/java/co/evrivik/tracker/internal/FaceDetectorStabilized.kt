/*
 * Passes the inner detector's rectangle through two Stabilizer instances, one for the origin and
 * one for the extent. The result is built from their outputs, and each stabilizer is replaced by
 * the successor it returns.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Stabilizer
import co.evrivik.math.Vec2
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

class FaceDetectorStabilized(
    private val stabilizerOrigin: Stabilizer<Vec2>,
    private val stabilizerExtent: Stabilizer<Vec2>,
    private val previousDetector: FaceDetector
) : FaceDetector {

    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?> {
        val (newPreviousDetector, rect) = previousDetector.detect(image, trackerResult)
        // With no rectangle, both stabilizers are kept as they were, so the next detection
        // continues from the last rectangle they saw.
        if (rect == null) return FaceDetectorStabilized(stabilizerOrigin, stabilizerExtent, newPreviousDetector) to rect

        val (newStabilizerOrigin, stabilizedOrigin) = stabilizerOrigin.stabilize(rect.origin)
        // Origin and extent are stabilized separately, so the two corners of the result are not
        // stabilized together.
        val (newStabilizerExtent, stabilizedExtent) = stabilizerExtent.stabilize(rect.extent)

        val newDetector = FaceDetectorStabilized(newStabilizerOrigin, newStabilizerExtent, newPreviousDetector)
        return newDetector to Rect(stabilizedOrigin, stabilizedExtent)
    }
}
