/*
 * Corrects a normalized face position and scale for differing rendering and camera aspect ratios,
 * then delegates. Each call compresses one axis about the centre 0.5 by a factor of at most one.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.tracker.FaceTrackerReprojector

class AspectRatioCorrectorShrink(renderingWidth: Int,
                                 renderingHeight: Int,
                                 imageWidth: Int,
                                 imageHeight: Int,
                                 private val reprojector: FaceTrackerReprojector) : FaceTrackerReprojector {
    val renderingRatio = renderingWidth.toFloat() / renderingHeight
    val cameraRatio = imageWidth.toFloat() / imageHeight

    override fun reproject(normalizedImagePosition: Vec2, normalizedImageScale: Float): FaceTrackerReprojector.Result {
        // Rendering 16:9 (1.78) with camera 4:3 (1.33) gives scale 0.75. So x=0.9 maps to 0.8,
        // face scale 0.2 becomes 0.15, and y is kept.
        return if (renderingRatio > cameraRatio) {
            val scale = cameraRatio / renderingRatio

            reprojector.reproject(Vec2(x = (normalizedImagePosition.x - 0.5f) * scale + 0.5f, y = normalizedImagePosition.y), normalizedImageScale * scale)
        } else {
            // Otherwise y is compressed about 0.5 and the face scale passes through unchanged.
            val scale = renderingRatio / cameraRatio

            reprojector.reproject(Vec2(x = normalizedImagePosition.x, y = (normalizedImagePosition.y - 0.5f) * scale + 0.5f), normalizedImageScale)
        }
    }
}
