/*
 * Holds the rectangle steady until any edge of a new detection moves by more than pixelThreshold
 * from the held rectangle. When that happens it adopts the whole new rectangle. The held rectangle
 * travels in the successor returned from each call, together with the inner detector's successor.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture
import kotlin.math.abs

class FaceDetectorThresholdStabilized private constructor(
    private val pixelThreshold: Double,
    private val previousDetector: FaceDetector,
    private val previousRect: Rect?
) : FaceDetector {

    /**
     * A new instance holds no rectangle, so its first detection is returned as it is.
     */
    constructor(pixelThreshold: Double, previousDetector: FaceDetector) : this(pixelThreshold, previousDetector, previousRect = null)

    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?> {
        val (newPreviousDetector, detectedRect) = previousDetector.detect(image, trackerResult)
        // When detection fails, the held rectangle is kept but null is returned for that frame.
        if (detectedRect == null || previousRect == null) {
            // Remember the first detected rect so later frames have something to compare against
            return FaceDetectorThresholdStabilized(pixelThreshold, newPreviousDetector, previousRect ?: detectedRect) to detectedRect
        }

        // Comparisons are against the held rectangle, not the last detection, so a slow drift
        // eventually crosses the threshold. With threshold 4 and a held minX of 100, a minX of 103
        // keeps the held rectangle and a minX of 105 adopts the new one.
        val rect = when {
            abs(detectedRect.minX - previousRect.minX) > pixelThreshold -> detectedRect
            abs(detectedRect.minY - previousRect.minY) > pixelThreshold -> detectedRect
            abs(detectedRect.maxX - previousRect.maxX) > pixelThreshold -> detectedRect
            abs(detectedRect.maxY - previousRect.maxY) > pixelThreshold -> detectedRect
            else -> previousRect
        }
        return FaceDetectorThresholdStabilized(pixelThreshold, newPreviousDetector, rect) to rect
    }
}
