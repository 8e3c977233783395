/*
 * Wraps another detector and resizes the rectangle it finds. On each call it rebuilds itself
 * around the successor that the inner detector returns.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

class FaceDetectorExpander(
    private val scale: Float,
    private val previousDetector: FaceDetector
) : FaceDetector {

    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?> {
        val (newPreviousDetector, rect) = previousDetector.detect(image, trackerResult)

        if (rect == null) return FaceDetectorExpander(scale, newPreviousDetector) to rect

        // Both axes use the width. With scale 1.5 and width 100, the inset is -50; a scale below 1
        // gives a positive inset.
        val widthDiff = (1 - scale) * rect.width

        return FaceDetectorExpander(scale, newPreviousDetector) to rect.insetBy(dx = widthDiff, dy = widthDiff)
    }
}
