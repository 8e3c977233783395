/*
 * Builds and holds an EGL rendering context together with its display, config, window surface and
 * the DispatchQueue it belongs to. The public create overloads make a new DispatchQueue and pass
 * through the internal overloads to the private constructor that sets up EGL. That constructor is
 * run through queueAndWait on the same queue, so the context is made current inside that block.
 * Passing an existing OpenGLContext shares its EGLContext with the new one.
 * createFromActiveContext instead wraps whatever display, draw surface and context are current on
 * the calling thread, creating nothing. In both paths, exceptions raised while building are caught
 * and returned as Try.Error.
 */
package co.evrivik.system

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLExt
import co.evrivik.async.DispatchQueue
import co.evrivik.async.queueAndWait
import co.evrivik.functional.Try
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGL11
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

class OpenGLContext {
    /**
     * Delegates to the EGL-creating constructor below, with the other object's EGLContext as the
     * share context and depthBits left at 0.
     */
    private constructor(sharedContext: OpenGLContext, dispatchQueue: DispatchQueue) : this(dispatchQueue, sharedContext.context)

    private val display: EGLDisplay
    /**
     * Null when createFromActiveContext is called without a config; the EGL-creating constructor
     * always stores the config it chose.
     */
    private val config: EGLConfig?
    private val surface: EGLSurface
    /**
     * Read by the create overloads that take an OpenGLContext, which pass it on as the share
     * context.
     */
    internal val context: EGLContext
    internal val dispatchQueue: DispatchQueue

    companion object {
        /**
         * Captures the calling thread's current EGL state without creating or making anything
         * current; config is stored exactly as given.
         */
        internal fun createFromActiveContext(dispatchQueue: DispatchQueue, config: EGLConfig? = null): Try<OpenGLContext> {
            return try {
                val egl = EGLContext.getEGL() as EGL10
                val display = egl.eglGetCurrentDisplay()
                val surface = egl.eglGetCurrentSurface(EGL11.EGL_DRAW)
                val context = egl.eglGetCurrentContext()
                Try.Value(OpenGLContext(context, display, config, surface, dispatchQueue))
            } catch (e: Exception) {
                Try.Error(e)
            }
        }

        internal fun create(dispatchQueue: DispatchQueue, sharedContext: EGLContext? = null, depthBits: Int = 0): Try<OpenGLContext> {
            // The constructor is handed to queueAndWait with the same queue that the new object
            // stores. eglMakeCurrent binds to the calling thread, so the thread that runs this
            // block is the one that holds the context.
            return queueAndWait(dispatchQueue) {
                try {
                    Try.Value(OpenGLContext(dispatchQueue, sharedContext, depthBits))
                } catch (e: Exception) {
                    Try.Error(e)
                }
            }
        }

        internal fun create(dispatchQueue: DispatchQueue, sharedContext: OpenGLContext, depthBits: Int = 0): Try<OpenGLContext> {
            return create(dispatchQueue, sharedContext.context, depthBits)
        }

        /**
         * Each call creates a new DispatchQueue named dispatchQueueName, which defaults to "OpenGL
         * Queue".
         */
        fun create(sharedContext: EGLContext? = null, dispatchQueueName: String = "OpenGL Queue", depthBits: Int = 0): Try<OpenGLContext> {
            return create(DispatchQueue(dispatchQueueName), sharedContext, depthBits)
        }

        fun create(sharedContext: OpenGLContext, dispatchQueueName: String = "OpenGL Queue", depthBits: Int = 0): Try<OpenGLContext> {
            return create(sharedContext.context, dispatchQueueName, depthBits)
        }
    }


    private constructor(dispatchQueue: DispatchQueue, sharedContext: EGLContext? = null, depthBits: Int = 0) {
        this.dispatchQueue = dispatchQueue
        val egl = EGLContext.getEGL() as EGL10

        val display = egl.eglGetDisplay(EGL11.EGL_DEFAULT_DISPLAY)
                ?: throw RuntimeException("unable to get EGL14 display")
        // The IntArray(2) receives the EGL major and minor version, which are not used.
        if (!egl.eglInitialize(display, IntArray(2))) {
            throw RuntimeException("unable to initialize EGL14 display")
        }

        // RGBA8888, ES2/ES3 renderable, window surface; depth buffer only when requested
        val attribs: IntArray = if (depthBits == 0) {
            intArrayOf(
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR or EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                    EGL10.EGL_NONE
            )
        } else {
            intArrayOf(
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, depthBits,
                    EGL10.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR or EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                    EGL10.EGL_NONE
            )
        }
        // Only one slot is offered, so EGL writes at most its best-ranked match; numConfigs shows
        // whether any config satisfied attribs.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        egl.eglChooseConfig(display, attribs, configs, configs.size, numConfigs)
        if (numConfigs[0] == 0) {
            throw RuntimeException("unable to choose config for EGL14 display")
        }
        val config = configs[0] ?: throw RuntimeException("unable to choose config for EGL14 display")

        // Requests an OpenGL ES 3 context, matching the ES3 bit accepted in attribs.
        val contextSpec = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL10.EGL_NONE
        )
        // With a share context, textures, buffers and other objects are shared between the two
        // contexts; EGL_NO_CONTEXT creates an unshared one.
        val context = egl.eglCreateContext(display, config, sharedContext
                ?: EGL10.EGL_NO_CONTEXT, contextSpec)!!

        if (context == EGL10.EGL_NO_CONTEXT) {
            throw RuntimeException("unable to create EGL14 context")
        }

        this.context = context
        this.display = display
        this.config = config
        // Creates a window surface over a new SurfaceTexture on texture name 0 in single-buffer
        // mode. It gives the context a surface to be made current against, and is used as both
        // draw and read surface below.
        surface = egl.eglCreateWindowSurface(display, config, SurfaceTexture(0, true), intArrayOf(
                EGL10.EGL_NONE
        ))
        // The context is current only on the thread running this constructor.
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            throw RuntimeException("unable to make EGL14 context current")
        }
    }

    /**
     * Stores the given handles without any EGL calls; only createFromActiveContext uses it.
     */
    private constructor(context: EGLContext, display: EGLDisplay, config: EGLConfig?, surface: EGLSurface, dispatchQueue: DispatchQueue) {
        this.context = context
        this.display = display
        this.config = config
        this.surface = surface
        this.dispatchQueue = dispatchQueue
    }
}
