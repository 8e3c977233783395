package co.evrivik.ui

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLES20.GL_COLOR_BUFFER_BIT
import android.opengl.GLES20.glClear
import android.opengl.GLES20.glClearColor
import android.opengl.GLES20.glViewport
import android.opengl.GLSurfaceView
import co.evrivik.async.DispatchQueue
import co.evrivik.async.QueueMethodRef
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.logging.logError
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.OpenGLTexture
import co.evrivik.tracker.internal.Rect
import co.evrivik.tracker.internal.ResizerGL20
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlin.math.min

/**
 * Utility class to display camera frames inside the app.
 */
class CameraTextureView : GLSurfaceView
{
	private val renderer = Renderer()

	/**
	 * @param appContext Your Application context.
	 * @param sharedGlContext The GL context that allocates the [OpenGLTexture] you want to draw.
	 */
	constructor(appContext: Context, sharedGlContext: EGLContext?) : super(appContext)
	{
		// GLSurfaceView requires the version and context factory to be set before setRenderer.
		super.setEGLContextClientVersion(3)

		if(sharedGlContext != null)
			setEGLContextFactory(SharedContextFactory(sharedGlContext))

		setRenderer(renderer)
	}

	/**
	 * @param appContext Your Application context.
	 * @param sharedGlContext The GL context that allocates the [OpenGLTexture] you want to draw.
	 */
	constructor(appContext: Context, sharedGlContext: OpenGLContext) : this(appContext, sharedGlContext.context)

	/**
	 * @param appContext Your Application context.
	 */
	constructor(appContext: Context) : this(appContext, null)

	fun showTexture(texture: OpenGLTexture)
	{
		// Called off the GL thread. Only the latest texture is kept, drawn on the next frame.
		renderer.textureToRender.set(texture)
	}

	private class SharedContextFactory(val sharedContext: EGLContext) : EGLContextFactory
	{
		override fun createContext(egl: EGL10, display: EGLDisplay?, config: EGLConfig?): EGLContext
		{
			// Must match the version requested above. Sharing lets textures from the other context
			// be drawn here.
			val attribList = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE)
			return egl.eglCreateContext(display, config, sharedContext, attribList)
		}

		override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext)
		{
			if(!egl.eglDestroyContext(display, context))
				Logger.error("Failed to destroy display:$display context: $context with GL error ${egl.eglGetError()}")
		}
	}

	private class Renderer : GLSurfaceView.Renderer
	{
		private val resizer = AtomicReference<ResizerGL20?>(null)
		private val glContext = AtomicReference<OpenGLContext?>(null)
		private val runnables = ConcurrentLinkedQueue<() -> Unit>()
		private val dispatchQueue = DispatchQueue(QueueMethodRef(runnables::add), CameraTextureView::class.simpleName + " Queue")
		val textureToRender = AtomicReference<OpenGLTexture?>(null)

		override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?)
		{
			glClearColor(0f, 0f, 0f, 1f)
			glContext.set(OpenGLContext.createFromActiveContext(dispatchQueue, config).logError("Error creating OpenGL context"))
		}

		override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int)
		{
			// Rebuilt whenever the surface size changes.
			resizer.set(ResizerGL20(width, height, 3))
			glViewport(0, 0, width, height)
		}

		override fun onDrawFrame(gl: GL10?)
		{
			// Run any queued tasks:
			var f = runnables.poll()
			// Tasks posted through dispatchQueue run here on the GL thread, and only when a frame
			// is drawn.
			while(f != null)
			{
				f()
				f = runnables.poll()
			}

			glClear(GL_COLOR_BUFFER_BIT)

			// Before a size or a texture is known, the frame stays cleared to black.
			val currentResizer = resizer.get() ?: return
			val texture = textureToRender.get() ?: return

			// Ratio of view aspect to texture aspect. One of x, y is always 1 and the other is
			// below it, so the texture keeps its shape; the crop is centred, as the reprojectors'
			// fill-mode correctors expect. View 1080x1920 (0.5625) with texture 480x640 (0.75)
			// gives 0.75, so x = 0.75 and y = 1, drawn from 0.125 to 0.875 across.
			val aspectRatio = (currentResizer.targetWidth.toFloat()/currentResizer.targetHeight)/(texture.width.toFloat()/texture.height)
			val x = min(aspectRatio, 1f)
			val y = 1f/max(aspectRatio, 1f)
			currentResizer.resizeToCurrentFramebuffer(texture, Rect((1f - x)/2f, 1f - (1f - y)/2f, x, -y))
		}
	}
}
