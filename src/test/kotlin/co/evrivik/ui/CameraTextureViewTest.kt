package co.evrivik.ui

import android.app.Activity
import android.graphics.PixelFormat
import android.view.SurfaceView
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.OpenGLTexture
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraTextureViewTest {
    // Whether GLSurfaceView's GL thread is inside OpenGLTexture.locked, where drawing a texture starts.
    private fun glThreadDrawsATexture() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("GLThread") &&
                stack.any { it.className == OpenGLTexture::class.java.name && it.methodName == "locked" }
    }

    @Test
    fun anActivitysViewDrawsTheShownTexture() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val view = CameraTextureView(activity.get(), OpenGLContext.create().getOrThrow())
        activity.get().setContentView(view)
        val texture = OpenGLTexture(1, 720, 1280)
        view.showTexture(texture)

        // While the test holds the texture's lock, a frame that draws it waits inside locked.
        val drawing = texture.locked {
            // The host's part: Robolectric never creates the surface, so the test reports it.
            val holder = shadowOf(view as SurfaceView).fakeSurfaceHolder
            holder.callbacks.forEach { it.surfaceCreated(holder) }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920)
            val end = System.currentTimeMillis() + 10_000
            while (!glThreadDrawsATexture() && System.currentTimeMillis() < end) Thread.sleep(10)
            glThreadDrawsATexture()
        }
        assertTrue("no frame drew the shown texture", drawing)
        activity.destroy()
    }
}
