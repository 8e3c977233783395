/*
 * Asks the main detector first and calls the fallback only when the main one finds nothing. Both
 * detectors are replaced by the successors they return.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

class FaceDetectorFallback(
    private val mainDetector: FaceDetector,
    private val fallbackDetector: FaceDetector
): FaceDetector {

    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?> {
        val (newPrimaryDetector, rect) = mainDetector.detect(image, trackerResult)
        if (rect == null) {
            val (newFallbackDetector, fallbackRect) = fallbackDetector.detect(image, trackerResult)
            return FaceDetectorFallback(newPrimaryDetector, newFallbackDetector) to fallbackRect
        }

        // The fallback was not called, so its previous instance is kept and its state changes only
        // on frames where the main detector fails.
        return FaceDetectorFallback(newPrimaryDetector, fallbackDetector) to rect
    }
}
