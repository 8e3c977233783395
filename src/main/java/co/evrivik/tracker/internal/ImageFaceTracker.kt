package co.evrivik.tracker.internal

import co.evrivik.async.Future
import co.evrivik.async.mapTry
import co.evrivik.blendshapes.EXPRESSION_BLENDSHAPES
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.logging.logWarning
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec2
import co.evrivik.math.Vec4
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.FaceTrackerWithResult
import co.evrivik.tracker.OpenGLTexture
import co.evrivik.tracker.PersistentFaceTracker

/**
 * Model cache capacity; as a const it is inlined where used.
 */
const val MODEL_CACHE_SIZE = 4

/**
 * Tracks a face in a texture: the detector, handed the previous result, gives the face rect in
 * pixels, and the tracker model runs on that crop. The model's transforms are laid out as: 0 and
 * 1 the face centre in the crop (0..1, y up, as [FaceDetectorTrackerResult] reads it back), 2 the
 * face size relative to the crop's height, 3 to 6 the rotation quaternion x, y, z, w; 7 is not
 * read. Each track returns the successor tracker, holding the detector's successor and the result.
 */
internal class ImageFaceTracker private constructor(
    private val model: TfLiteModel,
    override val version: String,
    private val detector: FaceDetector,
    private val lastResult: FaceTrackerResult?,
) : PersistentFaceTracker {

    /**
     * The model's blendshape output order, the same order that serialize uses.
     */
    override val blendshapeNames: List<String> = EXPRESSION_BLENDSHAPES

    override fun track(image: OpenGLTexture): FaceTrackerWithResult {
        val (nextDetector, rect) = detector.detect(image, lastResult)
        val result = rect?.let { trackInRect(image, it) }
        return FaceTrackerWithResult(ImageFaceTracker(model, version, nextDetector, result), result)
    }

    private fun trackInRect(image: OpenGLTexture, rect: Rect): FaceTrackerResult? {
        val imageSize = Vec2(image.width, image.height)
        val output = model.run(image, rect.normalizeBy(imageSize))
        val net = netOutputToTrackerNetResult(output, model, blendshapeNames) logWarning "Error running face tracking model"
        if (net == null) {
            return null
        }
        val transforms = net.transforms
        val positionInCrop = Vec2(transforms[0], transforms[1])
        val scaleInCrop = transforms[2]
        // The inverse of FaceDetectorTrackerResult: the crop's y points up, the image's down.
        val centre = Vec2(positionInCrop.x, 1 - positionInCrop.y) * rect.extent + rect.origin
        return FaceTrackerResult(
            blendshapes = net.blendshapes,
            normalizedImagePosition = centre / imageSize,
            normalizedImageScale = rect.height * scaleInCrop / image.width,
            rotationQuaternion = Quaternion(Vec4(transforms[3], transforms[4], transforms[5], transforms[6])).normalized(Quaternion()),
            confidence = net.isFace,
            inputImageSize = imageSize,
            faceRectangle = rect,
            positionInCrop = positionInCrop,
            scaleInCrop = scaleInCrop,
        )
    }

    companion object {
        /**
         * Loads the `$model.tflite` model from fileSystem.
         */
        fun create(fileSystem: FileSystem, model: String, detector: FaceDetector, context: OpenGLContext): Future<Try<PersistentFaceTracker>> =
            TfLiteModel.create(fileSystem, model, context).mapTry { ImageFaceTracker(it, model, detector, null) }
    }
}
