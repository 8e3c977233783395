/*
 * Runs the SDK end to end inside Robolectric: a faked front camera and licence server, activation,
 * a video face tracker from stubs/models, a camera view, and one tracked frame printed,
 * reprojected, serialized and shown. The order matters: the camera and the licence property are in
 * place before initialize and CameraWrapper run, and the frame listener is added before the camera
 * starts. Results go to standard output; the only assertion is that a frame reached the listener
 * within 20 seconds.
 */
package co.evrivik.example

import android.app.Activity
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.SurfaceView
import co.evrivik.api.EvrivikAPI
import co.evrivik.api.initialize
import co.evrivik.io.DeviceFileSystem
import co.evrivik.io.Path
import co.evrivik.tracker.CameraWrapper
import co.evrivik.tracker.FaceTracker
import co.evrivik.tracker.FaceTrackerReprojectors
import co.evrivik.tracker.serialize
import co.evrivik.ui.CameraTextureView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import stubs.servers.LicenceServer

// The SDK's example, run by `mvn -B test -Dtest=Example`: a camera's frames tracked, reprojected,
// serialized and shown. Robolectric is the Android host; the host's part comes first.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Host: an Activity, a front camera with a 1280x720 preview, the licence server stand-in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A front-facing camera with sensor orientation 270 and a single 1280x720 output size,
        // registered under id "1".
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).build())
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
        val licenceServer = LicenceServer()
        // Sends activation to the stub instead of a real licence server.
        System.setProperty(EvrivikAPI.LICENCE_SERVER_PROPERTY, licenceServer.url)

        // The SDK.
        val activated = EvrivikAPI.initialize("example-api-key", activity).waitFor()
        println("Activation: ${if (activated == true) "granted" else "refused"}")
        val camera = CameraWrapper(activity)
        // Model files are read relative to the working directory; the tracker and the view share
        // the camera's OpenGL context.
        val tracker = FaceTracker.createVideoTracker(DeviceFileSystem(Path("stubs/models")), camera.openglContext)
                .waitFor()!!.getOrThrow()
        val view = CameraTextureView(activity, camera.openglContext)
        activity.setContentView(view)
        // Host: Robolectric never creates the view's surface, so it is reported here.
        val holder = shadowOf(view as SurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // Reports a 1080x1920 RGBA surface to the view.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920)

        val tracked = CountDownLatch(1)
        camera.addOnFrameListener { frame ->
            val result = tracker.track(frame)
            println("Frame ${frame.width}x${frame.height}: hasFace=${result.hasFace()}, " +
                    "position=(%.3f, %.3f), scale=%.3f".format(result.normalizedImagePosition.x,
                            result.normalizedImagePosition.y, result.normalizedImageScale))
            println("  strongest blendshapes: " + result.blendshapes.entries.sortedByDescending { it.value }
                    .take(4).joinToString { "%s %.2f".format(it.key, it.value) })
            val placed = FaceTrackerReprojectors.fixedZReprojector(60f, 9f / 16f, 1f, 2f).reproject(result)
            println("  reprojected at z=2: position=(%.3f, %.3f, %.3f), scale=%.3f".format(placed.spatialPosition.x,
                    placed.spatialPosition.y, placed.spatialPosition.z, placed.spatialScale))
            println("  serialized: ${result.serialize().size} bytes")
            view.showTexture(frame)
            // Every frame counts the latch down, and counts past zero have no effect, so only the
            // first one matters.
            tracked.countDown()
        }
        camera.start(frontFacing = true).waitFor()!!.getOrThrow()
        // The await result is checked only after the camera has stopped and the server has closed,
        // so cleanup runs even when no frame arrived.
        val frameTracked = tracked.await(20, TimeUnit.SECONDS)
        camera.stop().waitFor()
        println("Camera: ${camera.status}")
        licenceServer.close()
        assertTrue("no frame was tracked", frameTracked)
    }
}
