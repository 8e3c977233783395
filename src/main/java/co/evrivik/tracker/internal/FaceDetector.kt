/*
 * Finds a face rectangle and returns the detector to use next.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture

interface FaceDetector {

    fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?>
}
