package co.evrivik.tracker

import co.evrivik.math.Vec2
import co.evrivik.math.Vec3

/**
 * Face tracker result reprojector.
 *
 * You could write your own implementation if you needed more complex logic
 */
interface FaceTrackerReprojector {
    /**
     * The 3D position and scale derived from a 2D detection. Its meaning depends on the
     * implementation, such as a fixed depth or a fixed scale.
     */
    data class Result(
        val spatialPosition: Vec3,
        val spatialScale: Float,
    )

    /**
     * [normalizedImagePosition]: value in range [0-1, 0-1].
     *  Typically [0.5, 0.5] would be the centered position, top-left would be [0, 0],
     *  top-right would be [1, 0].
     * [normalizedImageScale]: [1] means that the face bounding box is the size of the full image.
     */
    fun reproject(
        normalizedImagePosition: Vec2,
        normalizedImageScale: Float
    ): Result

    /**
     * Reprojects the normalized image position and scale of a tracker result.
     */
    fun reproject(trackerResult: FaceTrackerResult): Result = reproject(
        trackerResult.normalizedImagePosition,
        trackerResult.normalizedImageScale,
    )
}
