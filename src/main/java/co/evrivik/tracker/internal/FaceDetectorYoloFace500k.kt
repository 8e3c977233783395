/*
 * Finds a face in an OpenGL texture with a TFLite model. The model runs on a padded crop, and its
 * first output is decoded into candidate boxes. The box with the largest area is kept and mapped
 * to a square pixel rectangle in the texture. A failed run yields null, and detect always returns
 * this same detector as the first element of the pair.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.Future
import co.evrivik.async.mapTry
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.logging.logWarning
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture
import kotlin.math.max

/**
 * This attempts to detect faces from an OpenGL texture using Yolo Face
 */
class FaceDetectorYoloFace500k private constructor(private val model: TfLiteModel) : FaceDetector {

    companion object {
        /**
         * Six width and height pairs in model input pixels, one pair for each anchor slot c of
         * every grid cell.
         */
        private val anchors = floatArrayOf(5.0f, 8.0f, 8.0f, 14.0f, 14.0f, 25.0f, 26.0f, 43.0f, 51.0f, 80.0f, 112.0f, 155.0f)
        /**
         * Compared against the sigmoid of the objectness value, so any raw value of zero or more
         * passes.
         */
        private const val objThreshold = 0.5f

        /**
         * The padded crop that the model runs on, 0.3 beyond each edge of the image.
         */
        private val crop = Rect(-0.3f, -0.3f, 1.6f, 1.6f)

        fun create(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceDetectorYoloFace500k>> {
            return TfLiteModel.create(fileSystem, "yoloface-500k", context).mapTry { model ->
                FaceDetectorYoloFace500k(model)
            }
        }

    }

    override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?): Pair<FaceDetector, Rect?> {
        val result = model.run(image, crop) logWarning "Error running face detection model"
        if (result == null) {
            return Pair(this, null)
        }
        // Only the first output array is decoded, and an empty candidate list gives a null
        // rectangle.
        val detections = decodeYoloOutput(result.outputs.values.first())
        val selected = selectRect(detections)
        return Pair(this, adjustFinalRect(selected, image.width.toFloat(), image.height.toFloat()))
    }

    private fun adjustFinalRect(rect: Rect?, inputWidth: Float, inputHeight: Float): Rect? {
        if (rect == null)
            return null
        val adjusted = RectBuilder(rect)
        // The model saw the padded crop: its centre and size map back to the image.
        adjusted.x = crop.x + crop.width * adjusted.x
        adjusted.y = crop.y + crop.height * adjusted.y
        adjusted.width = adjusted.width * crop.width * inputWidth
        adjusted.height = adjusted.height * crop.height * inputHeight
        // Example on a 640 by 480 texture with centre (0.5, 0.5) and size (0.2, 0.25): the sides
        // 204.8 and 192 both become 204.8, then 245.76 after the 20% enlargement.
        val s = max(adjusted.width, adjusted.height)
        adjusted.width = s
        adjusted.height = s

        adjusted.width *= 1.2f
        adjusted.height *= 1.2f

        adjusted.x = adjusted.x * inputWidth
        // The vertical axis is flipped when converting to pixels, so centre (0.5, 0.5) maps to
        // (320, 240).
        adjusted.y = (1 - adjusted.y) * inputHeight

        adjusted.x -= adjusted.width / 2f
        // Moving up 1.1 half-heights shifts the box 5% of its height beyond centred, giving x =
        // 197.12 and y = 104.832 in the example.
        adjusted.y -= 1.1f * adjusted.height / 2f

        return adjusted.build()
    }

    private fun selectRect(rects: List<Rect>): Rect? {
        if (rects.size <= 0)
            return null
        // The largest area wins, and ties keep the earlier box because the sort is stable.
        return rects.sortedByDescending { it.area() }[0]
    }

    private fun sigmoid(x: Float): Float {
        return 1.0f / (1.0f + Math.exp(-x.toDouble()).toFloat())
    }

    private fun decodeYoloOutput(output: FloatArray): List<Rect> {
        val rects = ArrayList<Rect>()
        for (h in 0 until 32) {
            for (w in 0 until 40) {
                for (c in 0 until 6) {
                    // Each cell holds 36 floats: six anchor slots of six values each, where values
                    // 0 to 3 are box terms and value 4 is objectness. For example, h=1, w=2, c=3
                    // gives base 1530.
                    val base = (h * 40 * 6 * 6) + (w * 6 * 6) + c * 6
                    val index = base + 4
                    val score = sigmoid(output[index])
                    if (score >= objThreshold) {
                        // center from the cell offset, size from the anchor scaled by the predicted factor
                        val bx = (sigmoid(output[base]) + w) / 40
                        // Centres are normalised to the crop on a 40 by 32 grid, so w=20 with an
                        // offset sigmoid of 0.5 gives bx = 0.5125.
                        val by = (sigmoid(output[base + 1]) + h) / 32
                        val bw = anchors[c * 2] * Math.exp(output[base + 2].toDouble()).toFloat() / model.inputWidth
                        val bh = anchors[c * 2 + 1] * Math.exp(output[base + 3].toDouble()).toFloat() / model.inputHeight
                        rects.add(Rect(bx, by, bw, bh))
                    }
                }
            }
        }
        return rects;
    }

}
