/*
 * Drives CameraWrapper under Robolectric's shadow camera service. Each test registers a camera
 * with a chosen lens facing, sensor orientation 270 and a single 1280x720 output. It then starts
 * the wrapper and waits on its asynchronous results and on frames its listener puts in a queue. A
 * shadow device can replace the next capture session's configuration with a fault, taken from a
 * file-level variable and cleared after one use, so a failed start can be followed by one that
 * succeeds.
 */
package co.evrivik.tracker

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.os.Handler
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Runs the next capture session's fault, if one is set, instead of configuring the session. */
private var sessionFault: ((CameraCaptureSession.StateCallback) -> Unit)? = null

@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class ShadowFaultyCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        val fault = sessionFault ?: return super.createCaptureSession(outputs, callback, handler)
        // Clearing the fault before running it makes it one-shot, so the next start configures
        // normally.
        sessionFault = null
        fault(callback)
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraWrapperTest {
    /**
     * A set-up activity supplies the application context for the wrapper and the camera service
     * that addCamera fills.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val camera by lazy { CameraWrapper(activity.application) }
    private val frames = LinkedBlockingQueue<OpenGLTexture>()

    @After
    fun stopCamera() {
        // Waits up to 10 s for the asynchronous stop before the next test begins.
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

    /**
     * poll returns null after 10 s without a frame, which tests check with assertNotNull.
     */
    private fun nextFrame() = frames.poll(10, TimeUnit.SECONDS)

    @Test
    fun startFrontDeliversATextureOfTheRotatedPreviewSize() {
        assertTrue(start() is Try.Value)
        val frame = nextFrame()
        assertNotNull("no frame", frame)
        // The 270 sensor orientation stands the 1280x720 output upright, so the texture is 720
        // wide and 1280 high.
        assertEquals(720 to 1280, frame.width to frame.height)
        assertEquals(CameraWrapper.Status.Running, camera.status)
    }

    @Test
    fun startWithNoMatchingCameraGivesAnError() {
        addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK)
        val result = camera.start(true).waitFor(10_000)
        // Only a back camera exists, so a front-facing start fails and the status stays Closed.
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
        assertEquals(1, camera.cameraOpenCloseLock.availablePermits())
        assertEquals("Camera has not been started yet", camera.pause().exception?.message)
    }

    @Test
    @Config(shadows = [ShadowFaultyCameraDevice::class])
    fun aFailedOpenLeavesTheCameraToOpenOnTheNextStart() {
        // Taking a permit here makes start time out waiting for the lock; releasing it lets the
        // later starts proceed.
        camera.cameraOpenCloseLock.acquire()
        assertEquals("Time out waiting to lock camera opening.", start()?.exception?.message)
        camera.cameraOpenCloseLock.release()
        sessionFault = { it.onConfigureFailed(Shadow.newInstanceOf(CameraCaptureSessionImpl::class.java)) }
        // A session that fails to configure, then a disconnect raised during configuration, each
        // fail one start. The fourth start succeeds and delivers a frame, so neither failure
        // leaves the camera stuck.
        assertEquals("CameraWrapper configuration failed", camera.start(true).waitFor(10_000)?.exception?.message)
        sessionFault = { shadowOf(activity.getSystemService(CameraManager::class.java)).triggerDisconnect() }
        assertEquals("Camera 1 disconnected", camera.start(true).waitFor(10_000)?.exception?.message)
        assertTrue(camera.start(true).waitFor(10_000) is Try.Value)
        assertNotNull(nextFrame())
    }

    @Test
    fun rotateToScreenTurnsAPhoneCamerasTransformInsideTheTexture() {
        assertTrue(start() is Try.Value)
        // A phone camera's transform swaps the axes. Column-major: the 2x2 part at 0 1 4 5, translation at 12 13.
        val phone = floatArrayOf(0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        // Applies m to each corner of the unit square, giving eight floats, x then y per corner.
        fun corners(m: FloatArray) = listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f)
                .flatMap { (s, t) -> listOf(m[0] * s + m[4] * t + m[12], m[1] * s + m[5] * t + m[13]) }
        // Each rotation turns the sampled corners by that many quarter turns, (u, v) to (1 - v, u).
        var expected = corners(phone)
        for (rotation in listOf(Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270)) {
            // rotateToScreen depends on the orientation set here.
            camera.onOrientationChanged(rotation)
            assertArrayEquals("$rotation", expected.toFloatArray(),
                    corners(phone.copyOf().also { camera.rotateToScreen(it) }).toFloatArray(), 0f)
            // ROTATION_0 expects the unrotated corners. For example, the corner (1, 0) lands at
            // (0, 1), and one turn takes that to (0, 0).
            expected = expected.chunked(2).flatMap { (u, v) -> listOf(1f - v, u) }
        }
    }
}
