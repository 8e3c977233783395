/*
 * Corrects a normalized face position and scale for differing rendering and camera aspect ratios,
 * then delegates. Each call stretches one axis about the centre 0.5 by a factor of at least one.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.tracker.FaceTrackerReprojector

class AspectRatioCorrectorZoom(renderingWidth: Int,
                               renderingHeight: Int,
                               imageWidth: Int,
                               imageHeight: Int,
                               private val reprojector: FaceTrackerReprojector) : FaceTrackerReprojector {
    val renderingRatio = renderingWidth.toFloat() / renderingHeight
    val cameraRatio = imageWidth.toFloat() / imageHeight

    override fun reproject(normalizedImagePosition: Vec2, normalizedImageScale: Float): FaceTrackerReprojector.Result {
        return if (renderingRatio > cameraRatio) {
            // Rendering 16:9 (1.78) with camera 4:3 (1.33) gives scale about 1.33. So y=0.8 maps
            // to 0.9, while x and the face scale are kept.
            val scale = renderingRatio / cameraRatio

            reprojector.reproject(Vec2(x = normalizedImagePosition.x, y = (normalizedImagePosition.y - 0.5f) * scale + 0.5f), normalizedImageScale)
        } else {
            // Otherwise x is stretched about 0.5 and the face scale is multiplied by the same
            // factor.
            val scale = cameraRatio / renderingRatio

            reprojector.reproject(Vec2(x = (normalizedImagePosition.x - 0.5f) * scale + 0.5f, y = normalizedImagePosition.y), normalizedImageScale * scale)
        }
    }
}
