package co.evrivik.tracker

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.Surface
import co.evrivik.functional.Try
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class CameraWrapperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val camera by lazy { CameraWrapper(activity) }
    private val frames = LinkedBlockingQueue<OpenGLTexture>()

    @After
    fun stopCamera() {
        camera.stop().waitFor(10_000)
    }

    private fun addCamera(context: Context, id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    private fun start(): Try<Unit>? {
        addCamera(activity, "1", CameraCharacteristics.LENS_FACING_FRONT)
        camera.addOnFrameListener { frames.add(it) }
        return camera.start(true).waitFor(10_000)
    }

    private fun nextFrame() = frames.poll(10, TimeUnit.SECONDS)

    @Test
    fun startFrontDeliversATextureOfTheRotatedPreviewSize() {
        assertTrue(start() is Try.Value)
        val frame = nextFrame()
        assertNotNull("no frame", frame)
        assertEquals(720 to 1280, frame.width to frame.height)
        assertEquals(CameraWrapper.Status.Running, camera.status)
    }

    @Test
    fun startWithNoMatchingCameraGivesAnError() {
        addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK)
        val result = camera.start(true).waitFor(10_000)
        assertEquals("Could not find any camera matching the frontFacing=true criteria", result?.exception?.message)
        assertEquals(CameraWrapper.Status.Closed, camera.status)
    }

    @Test
    fun pauseAndResumeOnlyFromTheirStatus() {
        assertEquals("Camera has not been started yet", camera.pause().exception?.message)
        assertEquals("Camera is currently in Closed status", camera.resume().exception?.message)
        assertTrue(start() is Try.Value)
        assertNotNull(nextFrame())
        assertEquals("Camera is currently in Running status", camera.resume().exception?.message)
        assertTrue(camera.pause() is Try.Value)
        assertTrue(camera.pause() is Try.Value)
        assertEquals(CameraWrapper.Status.Paused, camera.status)
        assertTrue(camera.resume() is Try.Value)
        assertEquals(CameraWrapper.Status.Running, camera.status)
        assertNotNull("no frame after resume", nextFrame())
    }

    @Test
    fun stopClosesTheCamera() {
        assertTrue(start() is Try.Value)
        assertTrue(camera.stop().waitFor(10_000) is Try.Value)
        assertEquals(CameraWrapper.Status.Closed, camera.status)
        assertEquals("Camera has not been started yet", camera.pause().exception?.message)
    }

    @Test
    fun rotateToScreenForEachRotation() {
        assertTrue(start() is Try.Value)
        // Column-major: 2x2 part a b / c d at 0 1 4 5, translation at 12 13.
        fun rotated(rotation: Int): FloatArray {
            camera.onOrientationChanged(rotation)
            return floatArrayOf(2f, 3f, 0f, 0f, 5f, 7f, 0f, 0f, 0f, 0f, 1f, 0f, 0.25f, 0.125f, 0f, 1f)
                    .also { camera.rotateToScreen(it) }
        }
        assertArrayEquals(floatArrayOf(2f, 3f, 0f, 0f, 5f, 7f, 0f, 0f, 0f, 0f, 1f, 0f, 0.25f, 0.125f, 0f, 1f),
                rotated(Surface.ROTATION_0), 0f)
        assertArrayEquals(floatArrayOf(-5f, 7f, 0f, 0f, 2f, 3f, 0f, 0f, 0f, 0f, 1f, 0f, 0.75f, 0.125f, 0f, 1f),
                rotated(Surface.ROTATION_90), 0f)
        assertArrayEquals(floatArrayOf(2f, 3f, 0f, 0f, 5f, -7f, 0f, 0f, 0f, 0f, 1f, 0f, 0.25f, 0.875f, 0f, 1f),
                rotated(Surface.ROTATION_180), 0f)
        assertArrayEquals(floatArrayOf(5f, 7f, 0f, 0f, 2f, -3f, 0f, 0f, 0f, 0f, 1f, 0f, 0.25f, 0.875f, 0f, 1f),
                rotated(Surface.ROTATION_270), 0f)
    }
}
