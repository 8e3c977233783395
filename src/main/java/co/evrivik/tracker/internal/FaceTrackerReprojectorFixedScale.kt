/*
 * Places the face at a depth inversely proportional to its image size, so a larger face comes out
 * closer. Image offsets are back-projected through that depth, while the returned scale stays
 * fixed at the constructor's value.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.tracker.FaceTrackerReprojector
import kotlin.math.PI
import kotlin.math.tan

class FaceTrackerReprojectorFixedScale(
        fovDegrees: Float,
        private val widthToHeight: Float,
        avatarWidth: Float,
        private val scale: Float) : FaceTrackerReprojector {

    /**
     * The distance at which a plane one unit high fills the field of view; 90 degrees gives 0.5.
     */
    private val imageZ: Float = (0.5f / tan((fovDegrees * PI.toFloat() / 180f / 2f)))
    private val avatarScale: Float = (avatarWidth * scale) * imageZ / widthToHeight

    override fun reproject(normalizedImagePosition: Vec2, normalizedImageScale: Float): FaceTrackerReprojector.Result {
        val reScale = avatarScale / normalizedImageScale
        val transformed = Vec3(
                (normalizedImagePosition.x - 0.5f) * widthToHeight * reScale / imageZ,
                (normalizedImagePosition.y - 0.5f) * reScale / imageZ,
                -reScale)
        return FaceTrackerReprojector.Result(transformed, scale)
    }

}
