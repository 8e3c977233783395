/*
 * Moves the inner detector's rectangle vertically by a fraction of its height and keeps its size.
 * On each call it rebuilds itself around the inner detector's successor.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

class FaceDetectorVerticalOffset(
    private val offset: Float,
    private val previousDetector: FaceDetector
) : FaceDetector {

    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?> {
        val (newPreviousDetector, rect) = previousDetector.detect(image, trackerResult)
        if (rect == null) return FaceDetectorVerticalOffset(offset, newPreviousDetector) to rect

        // With offset 0.1 and height 200, the rectangle moves 20 units toward larger y; a negative
        // offset moves it toward smaller y.
        val shift = offset * rect.extent.y

        return FaceDetectorVerticalOffset(offset, newPreviousDetector) to
                Rect(rect.origin.x, rect.origin.y + shift, rect.width, rect.height)
    }
}
