package co.evrivik.tracker

import co.evrivik.math.Quaternion
import co.evrivik.math.Vec2
import co.evrivik.tracker.internal.Rect

/**
 * Face tracking result.
 */
data class FaceTrackerResult(
    /**
     * Blendshape values by name.
     */
    val blendshapes: Map<String, Float>,

    /**
     * Position of the face in normalized image coordinates, range 0-1.
     *  (You can use [FaceTrackerReprojectors] as a reference on how to reproject the result
     *   to your own 3d world)
     */
    val normalizedImagePosition: Vec2,

    /**
     * Size of the face bounding box in normalized image coordinates.
     *  (You can use [FaceTrackerReprojectors] as a reference on how to reproject the result
     *   to your own 3d world)
     */
    val normalizedImageScale: Float,

    /**
     * Rotation of the face.
     */
    val rotationQuaternion: Quaternion,

    /**
     * Confidence of the model that there is a face in the image.
     *  If the value is not above 0.3 it is considered as 'no face'.
     */
    val confidence: Float,

    /**
     * Size in pixels of the input image.
     */
    val inputImageSize: Vec2,

    /**
     * Rectangle around Face
     */
    val faceRectangle: Rect,

    internal val positionInCrop: Vec2,
    internal val scaleInCrop: Float,

    /**
     * Model-specific data.
     */
    val debug: Any? = null,
) {
    /**
     * The comparison is strict, so a confidence of exactly 0.3 counts as no face.
     */
    fun hasFace(): Boolean = confidence > 0.3f


    fun interpolate(other: FaceTrackerResult, t: Float): FaceTrackerResult {
        // When t is out of range, the matching endpoint object is returned as is, with no clamping
        // arithmetic.
        if (t <= 0) return this
        if (t >= 1) return other
        // Everything is linear except the rotation, which uses slerp. Debug data is not blended
        // and is always taken from other. Example: t = 0.25 with scales 1 and 0.5 gives 0.875.
        return FaceTrackerResult(
            interpolateBlendshapes(blendshapes, other.blendshapes, t),
            normalizedImagePosition * (1 - t) + other.normalizedImagePosition * t,
            normalizedImageScale * (1 - t) + other.normalizedImageScale * t,
            rotationQuaternion.slerp(other.rotationQuaternion, t),
            confidence * (1 - t) + other.confidence * t,
            inputImageSize * (1 - t) + other.inputImageSize * t,
            faceRectangle * (1 - t) + other.faceRectangle * t,
            positionInCrop * (1 - t) + other.positionInCrop * t,
            scaleInCrop * (1 - t) + other.scaleInCrop * t,
            other.debug
        )
    }

    internal fun withNewImagePositionAndScale(
        newNormalizedImagePosition: Vec2,
        newNormalizedImageScale: Float,
    ) = FaceTrackerResult(
        blendshapes,
        newNormalizedImagePosition,
        newNormalizedImageScale,
        rotationQuaternion,
        confidence,
        inputImageSize,
        faceRectangle,
        positionInCrop,
        scaleInCrop,
        debug,
    )

    companion object {
        // Centered at full-frame scale with zero confidence, so hasFace() is false.
        val EMPTY = FaceTrackerResult(
            mapOf(),
            Vec2(0.5f, 0.5f),
            1f,
            Quaternion.identity,
            0f,
            Vec2(1, 1),
            Rect.FULL,
            Vec2(0.5f, 0.5f),
            1f
        )

        internal fun interpolateBlendshapes(
            b1: Map<String, Float>,
            b2: Map<String, Float>,
            t: Float
        ): Map<String, Float> {
            // Same instance means no blending is needed, and no new map is allocated.
            if (b1 === b2) return b1
            if (t <= 0) return b1
            if (t >= 1) return b2
            // This is the union of keys, so a blendshape present in only one map fades in or out.
            // For example, t = 0.5 with b2 = 0.8 and no value in b1 gives 0.4.
            val allKeys = b1.keys + b2.keys
            val result = mutableMapOf<String, Float>()
            for (key in allKeys) {
                // Keys missing from one of the maps count as zero
                result[key] = (b1[key] ?: 0f) * (1 - t) + (b2[key] ?: 0f) * t
            }
            return result
        }
    }
}
