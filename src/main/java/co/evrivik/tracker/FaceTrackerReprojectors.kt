package co.evrivik.tracker

import co.evrivik.image.FillMode
import co.evrivik.tracker.internal.AspectRatioCorrectorShrink
import co.evrivik.tracker.internal.AspectRatioCorrectorZoom
import co.evrivik.tracker.internal.FaceTrackerReprojectorFixedScale
import co.evrivik.tracker.internal.FaceTrackerReprojectorFixedZ

/**
 * Only a namespace for factory functions. It holds no state.
 */
class FaceTrackerReprojectors {
    companion object {
        /**
         * [fovDegrees]: The vertical field-of-view of the scene camera used to render the avatar
         * [widthToHeight]: Aspect ratio of the rendered avatar
         *  (typically the width / height of the scene camera's field-of-view)
         * [avatarWidth]: The projection width of the rendered avatar (typically 1.0)
         * [z]: projection plane for [FaceTrackerReprojector.reproject] calls
         */
        fun fixedZReprojector(
            fovDegrees: Float,
            widthToHeight: Float,
            avatarWidth: Float,
            z: Float,
        ): FaceTrackerReprojector {
            // This takes the aspect ratio as given and applies no correction for a mismatch
            // between the input image and the rendering camera.
            return FaceTrackerReprojectorFixedZ(
                fovDegrees,
                widthToHeight,
                avatarWidth,
                z
            )
        }

        /**
         * [fovDegrees]: The vertical field-of-view of the scene camera used to render the avatar
         * [renderingWidth]: Sensor width (from which we derived the aspect ratio) of the scene camera
         *  used to render the avatar
         * [renderingHeight]: Sensor height of the scene camera used to render the avatar
         * [imageWidth]: Width of the image you'll input to the [FaceTracker.track] call.
         * [imageHeight]: same as [imageWidth]
         * [fillMode]: The method of resizing used to fit input image to the camera FOV
         * [avatarWidth]: The projection width of the rendered avatar (typically 1.0)
         * [z]: projection plane for [FaceTrackerReprojector.reproject] calls
         */
        fun fixedZReprojector(
            fovDegrees: Float,
            renderingWidth: Int,
            renderingHeight: Int,
            imageWidth: Int,
            imageHeight: Int,
            fillMode: FillMode,
            avatarWidth: Float,
            z: Float,
        ): FaceTrackerReprojector {
            // Float division, so 1280 x 720 gives about 1.778 rather than integer 1. A zero height
            // yields Infinity or NaN instead of throwing.
            val reprojector = FaceTrackerReprojectorFixedZ(
                fovDegrees,
                renderingWidth.toFloat() / renderingHeight,
                avatarWidth,
                z,
            )

            // The input image may have a different aspect ratio than the rendering camera, so the
            // fill mode decides how normalized image coordinates are wrapped.
            return reprojectorWithCorrectedAspectRatio(
                renderingWidth,
                renderingHeight,
                imageWidth,
                imageHeight,
                fillMode,
                reprojector,
            )
        }

        /**
         * [fovDegrees]: The vertical field-of-view of the scene camera used to render the avatar
         * [widthToHeight]: Aspect ratio of the rendered avatar
         *  (typically the width / height of the scene camera's field-of-view)
         * [avatarWidth]: The projection width of the rendered avatar (typically 1.0)
         * [scale]: How big the avatar should be rendered
         */
        fun fixedScaleReprojector(
            fovDegrees: Float,
            widthToHeight: Float,
            avatarWidth: Float,
            scale: Float,
        ): FaceTrackerReprojector {
            // As with the fixed-Z variant, this takes the aspect ratio as given and applies no
            // correction for the input image.
            return FaceTrackerReprojectorFixedScale(
                fovDegrees,
                widthToHeight,
                avatarWidth,
                scale
            )
        }

        /**
         * [fovDegrees]: The vertical field-of-view of the scene camera used to render the avatar
         * [renderingWidth]: Sensor width (from which we derived the aspect ratio) of the scene camera
         *  used to render the avatar
         * [renderingHeight]: Sensor height of the scene camera used to render the avatar
         * [imageWidth]: Width of the image you'll input to the [FaceTracker.track] call.
         * [imageHeight]: same as [imageWidth]
         * [fillMode]: The method of resizing used to fit input image to the camera FOV
         * [avatarWidth]: The projection width of the rendered avatar (typically 1.0)
         * [scale]: How big the avatar should be rendered
         */
        fun fixedScaleReprojector(
            fovDegrees: Float,
            renderingWidth: Int,
            renderingHeight: Int,
            imageWidth: Int,
            imageHeight: Int,
            fillMode: FillMode,
            avatarWidth: Float,
            scale: Float,
        ): FaceTrackerReprojector {
            // Float division, as in the fixed-Z overload. A zero height yields Infinity or NaN
            // instead of throwing.
            val reprojector = FaceTrackerReprojectorFixedScale(
                fovDegrees,
                renderingWidth.toFloat() / renderingHeight,
                avatarWidth,
                scale,
            )

            return reprojectorWithCorrectedAspectRatio(
                renderingWidth,
                renderingHeight,
                imageWidth,
                imageHeight,
                fillMode,
                reprojector,
            )
        }

        /**
         * Shared by both overloads, so fixed-Z and fixed-scale reprojectors get identical
         * fill-mode handling.
         */
        private fun reprojectorWithCorrectedAspectRatio(
            renderingWidth: Int,
            renderingHeight: Int,
            imageWidth: Int,
            imageHeight: Int,
            fillMode: FillMode,
            reprojector: FaceTrackerReprojector,
        ): FaceTrackerReprojector {
            // This `when` is an expression with no else branch, so a new FillMode value will not
            // compile until it is handled here.
            return when (fillMode) {
                // With Stretch, image and camera are treated as covering the same extent, so the
                // inner reprojector is returned unwrapped.
                FillMode.Stretch -> reprojector
                // The corrector receives both the rendering size and the image size, together with
                // the inner reprojector.
                FillMode.Zoom -> AspectRatioCorrectorZoom(
                    renderingWidth,
                    renderingHeight,
                    imageWidth,
                    imageHeight,
                    reprojector
                )

                FillMode.Shrink -> AspectRatioCorrectorShrink(
                    renderingWidth,
                    renderingHeight,
                    imageWidth,
                    imageHeight,
                    reprojector
                )
            }
        }
    }
}
