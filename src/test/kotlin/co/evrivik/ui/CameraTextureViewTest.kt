/*
 * Runs CameraTextureView in a Robolectric activity with GLES20 shadowed. It checks that the GL
 * thread draws the texture given to showTexture, with a crop that fits the texture's aspect ratio
 * into the surface. The test fires the surface callbacks itself, then waits by polling what the
 * shadow records.
 */
package co.evrivik.ui

import android.app.Activity
import android.graphics.PixelFormat
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.SurfaceView
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.OpenGLTexture
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

// Records the external texture the GL thread binds to draw, and the crop rectangle (u_cropRect).
@Implements(GLES20::class)
class ShadowDrawnGLES20 : ShadowGLES20() {
    companion object {
        /**
         * Volatile because the GL thread writes these while the test thread polls them.
         */
        @Volatile var texture = 0
        @Volatile var crop = FloatArray(0)

        @JvmStatic @Implementation
        fun glBindTexture(target: Int, id: Int) {
            // Only non-zero external-texture binds are kept, so an unbind with 0 does not clear
            // the recorded id.
            if (target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES && id != 0) texture = id
        }

        @JvmStatic @Implementation
        fun glUniform4fv(location: Int, count: Int, v: FloatArray, offset: Int) { crop = v.copyOf() }
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraTextureViewTest {
    @Test
    @Config(shadows = [ShadowDrawnGLES20::class])
    fun anActivitysViewDrawsTheShownTextureCentred() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val view = CameraTextureView(activity.get(), OpenGLContext.create().getOrThrow())
        activity.get().setContentView(view)
        view.showTexture(OpenGLTexture(7, 720, 1280))

        // The host's part: Robolectric never creates the surface, so the test reports it.
        val holder = shadowOf(view as SurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 2400)
        val end = System.currentTimeMillis() + 10_000
        // Drawing happens on the GL thread, so the test polls, and if nothing is bound within 10
        // seconds the texture assertion fails.
        while (ShadowDrawnGLES20.texture == 0 && System.currentTimeMillis() < end) Thread.sleep(10)

        // 720x1280 in 1080x2400 keeps 0.8 of the width, from 0.1 to 0.9, and all of the height.
        assertEquals("the shown texture is not drawn", 7, ShadowDrawnGLES20.texture)
        // Scaled to the 2400 height, the texture is 1350 wide, so 1080 / 1350 = 0.8 of it shows,
        // starting at 0.1. The y pair starts at 1 with extent −1, the whole height in reverse.
        assertArrayEquals(floatArrayOf(0.1f, 1f, 0.8f, -1f), ShadowDrawnGLES20.crop, 1e-6f)
        activity.destroy()
    }
}
