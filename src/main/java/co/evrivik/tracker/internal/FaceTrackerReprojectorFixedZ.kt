/*
 * Places the face on a plane at the fixed depth -z. Image position is mapped linearly across the
 * visible area at that depth, and image size becomes the returned scale.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.tracker.FaceTrackerReprojector
import kotlin.math.PI
import kotlin.math.tan

class FaceTrackerReprojectorFixedZ(
        fovDegrees: Float,
        widthToHeight: Float,
        avatarWidth: Float,
        private val z: Float) : FaceTrackerReprojector {

    /**
     * The visible height at distance z; 90 degrees with z = 2 gives 4, and the width is that value
     * times the aspect ratio.
     */
    private val reHeight: Float = z * tan((fovDegrees * PI.toFloat() / 180f / 2f)) * 2f
    private val reWidth: Float = reHeight * widthToHeight
    private val avatarScale: Float = avatarWidth / reWidth

    override fun reproject(normalizedImagePosition: Vec2, normalizedImageScale: Float): FaceTrackerReprojector.Result {
        return FaceTrackerReprojector.Result(Vec3(
                (normalizedImagePosition.x - 0.5f) * reWidth,
                (normalizedImagePosition.y - 0.5f) * reHeight,
                -z), normalizedImageScale / avatarScale)
    }

}
