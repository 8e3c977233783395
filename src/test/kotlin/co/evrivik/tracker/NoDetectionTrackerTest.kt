/*
 * Shows that when the detector finds no face, the video tracker returns the shared
 * FaceTrackerResult.EMPTY object and stores no last result. The detector is written as text with
 * its single output filled with −10, and the other model is copied from stubs/models.
 */
package co.evrivik.tracker

import co.evrivik.async.DispatchQueue
import co.evrivik.io.DeviceFileSystem
import co.evrivik.io.Path
import co.evrivik.io.value
import co.evrivik.system.OpenGLContext
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A detector model that finds no face (its own JVM: models are cached by name).
 */
@RunWith(RobolectricTestRunner::class)
class NoDetectionTrackerTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun aFrameWithoutADetectionGivesTheEmptyResult() {
        File(temp.root, "yoloface-500k.tflite").writeText("input 1 256 320 3\noutput output 1 32 40 36 : -10\n")
        File("stubs/models/2001161359.tflite").copyTo(File(temp.root, "2001161359.tflite"))
        val gl = OpenGLContext.create(DispatchQueue("Test GL")).getOrThrow()
        val tracker = FaceTracker.createVideoTracker(DeviceFileSystem(Path(temp.root.path)), gl).value()
        val result = tracker.track(OpenGLTexture(1, 640, 480))
        // assertSame requires the EMPTY instance itself, not just an equal result.
        assertSame(FaceTrackerResult.EMPTY, result)
        assertFalse(result.hasFace())
        // No detection leaves lastResult null rather than holding EMPTY.
        assertNull(tracker.lastResult)
    }
}
