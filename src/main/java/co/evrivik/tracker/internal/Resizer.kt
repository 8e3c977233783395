package co.evrivik.tracker.internal

import co.evrivik.async.DispatchQueue
import co.evrivik.async.HandlerRef
import co.evrivik.async.createHandlerThread
import co.evrivik.async.queueAndWait
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.OpenGLTexture
import java.nio.FloatBuffer

/** Resizes an OpenGL Texture, returning the resized image as a FloatBuffer.  */
class Resizer(
  private val targetWidth: Int, private val targetHeight: Int, private val targetChannels: Int,
  sharedContext: OpenGLContext,
  implConstructor : (Int, Int, Int) -> ResizerImpl
) {
  /**
   * Each Resizer owns a dedicated thread; the GL context and every GL call of the impl stay on it.
   */
  private val thread = createHandlerThread("Resizer ${targetWidth}x${targetHeight} GL Thread")
  private val queue = DispatchQueue(HandlerRef(thread), "Resizer  ${targetWidth}x${targetHeight} Dispatch Queue")
  init {
    OpenGLContext.create(queue, sharedContext)
  }

  private lateinit var impl : ResizerImpl
  /**
   * lateinit because the assignment runs inside the queued block; queueAndWait blocks until the
   * block finishes, so impl is set once init completes.
   */
  init { queueAndWait(queue) { impl = implConstructor(targetWidth, targetHeight, targetChannels) } }

  /**
   * Resize an OpenGL texture.
   *
   * @param sourceTexture The OpenGL texture to resize.
   * @param cropRect (Optional) Crop Rect. Texture is first cropped, then resized.
   * @param onBufferAvailable The resized image as a [FloatBuffer] will be available in the callback.
   */
  fun resize(sourceTexture: OpenGLTexture,
             cropRect: Rect = Rect.FULL,
             onBufferAvailable: (FloatBuffer) -> Unit) =
    queueAndWait(queue) {
      // The impl runs on the queue thread, and onBufferAvailable is called there before resize
      // returns.
      impl.resize(sourceTexture, cropRect, onBufferAvailable)
    }
}
