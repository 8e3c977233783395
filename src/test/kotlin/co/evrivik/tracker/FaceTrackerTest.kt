/*
 * Runs the face tracker end to end under Robolectric, loading TensorFlow Lite model files from
 * stubs/models or from a temporary folder written per test. It checks the video tracker's
 * blendshape processing, the image tracker's placement of the face box, tracking after a frame's
 * locked work threw, a low isFace score and a model the interpreter rejects. It also checks the
 * output tests netOutputToTrackerNetResult applies before building a result.
 */
package co.evrivik.tracker

import co.evrivik.async.DispatchQueue
import co.evrivik.blendshapes.EXPRESSION_BLENDSHAPES
import co.evrivik.functional.Try
import co.evrivik.io.DeviceFileSystem
import co.evrivik.io.Path
import co.evrivik.io.value
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.internal.NeuralNetOutput
import co.evrivik.tracker.internal.TfLiteModel
import co.evrivik.tracker.internal.faceTrackerRaw
import co.evrivik.tracker.internal.netOutputToTrackerNetResult
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stand-in models in stubs/models on a blank 640x480 frame (Robolectric's GL reads back zeros,
 * so the models' outputs are their listed values).
 */
@RunWith(RobolectricTestRunner::class)
class FaceTrackerTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val models = DeviceFileSystem(Path("stubs/models"))
    /**
     * One GL context on its own dispatch queue serves every tracker and model created in a test.
     */
    private val gl = OpenGLContext.create(DispatchQueue("Test GL")).getOrThrow()
    private val frame = OpenGLTexture(1, 640, 480)

    /** A folder holding the stand-in detector and the given models. */
    private fun modelsWith(vararg models: Pair<String, String>) = temp.root.let { dir ->
        File("stubs/models/yoloface-500k.tflite").copyTo(File(dir, "yoloface-500k.tflite"))
        // Each text is written as <name>.tflite so it can be loaded by name. copyTo throws if the
        // detector file already exists, so a test calls this at most once.
        models.forEach { (name, text) -> File(dir, "$name.tflite").writeText(text) }
        DeviceFileSystem(Path(dir.path))
    }

    @Test
    fun videoTrackerFindsAFaceInTwoFramesAndProcessesItsBlendshapes() {
        val tracker = FaceTracker.createVideoTracker(models, gl).value()
        assertEquals(EXPRESSION_BLENDSHAPES, tracker.blendshapeNames)
        // The first track primes the tracker; the face is checked on the second.
        tracker.track(frame)
        val result = tracker.track(frame)
        // lastResult holds the very object that the last track returned.
        assertSame(result, tracker.lastResult)
        assertTrue(result.hasFace())
        assertEquals(EXPRESSION_BLENDSHAPES.toSet(), result.blendshapes.keys)
        // the model gives a smile of 0.3 and a blink of 0.1; BPAmplify raises one and lowers the other
        assertTrue(result.blendshapes["mouthSmile_L"]!! > 0.35f)
        assertTrue(result.blendshapes["eyeBlink_R"]!! < 0.05f)
        val (x, y) = result.normalizedImagePosition.floatArray().toList()
        for (v in listOf(x, y, result.normalizedImageScale)) assertTrue("$v", v > 0f && v < 1f)
        // inputImageSize records the frame's pixel size, 640 by 480.
        assertArrayEquals(floatArrayOf(640f, 480f), result.inputImageSize.floatArray(), 0f)
    }

    @Test
    fun imageTrackerPlacesTheModelsFaceInTheImageAndFollowsIt() {
        val tracker = FaceTracker.createImageTracker(models, gl).value()
        val first = tracker.track(frame)
        // Unlike the video tracker, the image tracker reports the model's 0.3 smile unchanged.
        assertEquals(0.3f, first.blendshapes["mouthSmile_R"]!!, 1e-6f)
        assertEquals(0.5f, first.confidence, 1e-6f)
        // the detector's box, mapped back from the model's padded crop, is centred at (332.8, 228) px,
        // 152 px wide; the model puts the face at (0.5, 0.4) of it, y up, and 0.74 of its height,
        // which the scale gives as a share of the image's width
        assertArrayEquals(floatArrayOf(256.76f, 144.36f, 152.07f, 152.07f), first.faceRectangle.floatArray(), 0.05f)
        // x = 332.8 / 640 = 0.52, and the scale is 0.74 × 152.07 / 640 ≈ 0.1758.
        assertArrayEquals(floatArrayOf(0.52f, 0.4909f), first.normalizedImagePosition.floatArray(), 1e-3f)
        assertEquals(0.1758f, first.normalizedImageScale, 1e-3f)
        // The identity quaternion, with w last, means no rotation is reported.
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f), first.rotationQuaternion.floatArray(), 1e-6f)
        // the next crop comes from this result, expanded and offset, and lands on the same box
        val second = tracker.track(frame)
        assertArrayEquals(first.faceRectangle.floatArray(), second.faceRectangle.floatArray(), 0.01f)
    }

    /**
     * The timeout turns a frame lock left held by the failed work into a test failure instead of a
     * hung run.
     */
    @Test(timeout = 60_000)
    fun aFrameWhoseLockedWorkThrewCanStillBeTracked() {
        runCatching { frame.locked { error("update failed") } }
        // the tracker's resizer takes the frame's lock on its own thread
        assertEquals(0.5f, FaceTracker.createImageTracker(models, gl).value().track(frame).confidence, 1e-6f)
    }

    @Test
    fun lowIsFaceGivesAResultWithoutAFace() {
        // Only the isFace line of the model text changes, from 0.5 to 0.1. The result then carries
        // 0.1 as its confidence but reports no face.
        val noFace = File("stubs/models/2001161359.tflite").readText().replace("isFace 1 1 : 0.5", "isFace 1 1 : 0.1")
        val tracker = faceTrackerRaw(modelsWith("noface" to noFace), gl, "noface").value()
        val result = tracker.track(frame).result!!
        assertFalse(result.hasFace())
        assertEquals(0.1f, result.confidence, 1e-6f)
    }

    @Test
    fun aModelThatTheInterpreterRefusesResolvesToItsError() {
        // 'half' is not a number, so creating the interpreter fails and the creation resolves
        // within 5 s to an IllegalArgumentException.
        val refused = File("stubs/models/2001161359.tflite").readText().replace("isFace 1 1 : 0.5", "isFace 1 1 : half")
        val created = faceTrackerRaw(modelsWith("refused" to refused), gl, "refused").waitFor(5000)
        assertTrue("$created", (created as Try.Error).error is IllegalArgumentException)
    }

    @Test
    fun netOutputNeedsIsFaceBlendshapesAndEightTransforms() {
        // A text model with one input and outputs a and b, used only in the last error check,
        // whose message must mention 'at least 3'.
        val fs = modelsWith("two" to "input 1 2 2 3\noutput a 1 : 0\noutput b 8 : 0\n")
        val names = EXPRESSION_BLENDSHAPES
        val model = TfLiteModel.create(models, "2001161359", gl).value()
        fun error(outputs: Map<String, FloatArray>, m: TfLiteModel = model) =
            (netOutputToTrackerNetResult(Try.success(NeuralNetOutput(outputs)), m, names) as Try.Error).error.message!!
        val isFace = "isFace" to FloatArray(1)
        val shapes = "blendshapes" to FloatArray(names.size)
        val transforms = "transforms" to FloatArray(8)

        // Outputs are looked up by name, so map order does not matter, and isFace is read from its
        // single element.
        val good = netOutputToTrackerNetResult(Try.success(NeuralNetOutput(mapOf(transforms, shapes, "isFace" to floatArrayOf(0.7f)))), model, names).getOrThrow()
        assertEquals(0.7f, good.isFace, 0f)
        assertEquals(names.toSet(), good.blendshapes.keys)
        assertTrue(error(mapOf(shapes, transforms)).contains("isFace"))
        assertTrue(error(mapOf(isFace, transforms)).contains("blendshapes"))
        assertTrue(error(mapOf(isFace, shapes)).contains("transforms"))
        // Each missing output yields an error naming it, and a transforms array of 7 is refused
        // for needing at least 8.
        assertTrue(error(mapOf(isFace, shapes, "transforms" to FloatArray(7))).contains("at least 8"))
        assertTrue(error(mapOf(isFace, shapes, transforms), TfLiteModel.create(fs, "two", gl).value()).contains("at least 3"))
        val failed = Try.error<NeuralNetOutput>("run failed")
        // A run that already failed is handed back as the same Try object, untouched.
        assertSame(failed, netOutputToTrackerNetResult(failed, model, names))
    }
}
