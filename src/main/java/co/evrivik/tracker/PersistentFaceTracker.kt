package co.evrivik.tracker

/**
 * track hands back a tracker along with its result, so state can carry from one frame to the next.
 */
interface PersistentFaceTracker {
    val version: String
    val blendshapeNames: List<String>

    /**
     * Feeds given image into the ML model to calculate tracking info
     * @param image Image to process
     * @return The tracker together with the tracking result, which is null if there is none
     */
    fun track(image: OpenGLTexture): FaceTrackerWithResult
}
