/*
 * Builds a square face rectangle from the previous tracker result and never reads the image. It
 * returns null when there is no result or no face, and it never changes state.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

class FaceDetectorTrackerResult : FaceDetector {

    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?> {
        if (trackerResult == null || !trackerResult.hasFace()) return this to null

        // Maps the crop-relative position, with y flipped, into image coordinates. Origin
        // (100,200), extent (80,100) and position (0.5,0.25) give a centre of (140,275).
        val centre = Vec2(
            trackerResult.positionInCrop.x,
            1 - trackerResult.positionInCrop.y,
        ).times(trackerResult.faceRectangle.extent) + trackerResult.faceRectangle.origin

        // The side is the face rectangle's height times scaleInCrop, so 100 × 0.6 gives a square
        // of 60 centred on that point.
        val extent = Vec2(
            trackerResult.faceRectangle.extent.y * trackerResult.scaleInCrop,
            trackerResult.faceRectangle.extent.y * trackerResult.scaleInCrop
        )

        return this to Rect(
            x = centre.x - extent.x / 2f,
            y = centre.y - extent.y / 2f,
            width = extent.x,
            height = extent.y
        )
    }
}
