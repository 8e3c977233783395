package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture
import java.nio.FloatBuffer

/**
 * Resize the provided content into an array of |float| values.
 */
interface ResizerImpl {
    /**
     * Default crop is normalized x, y, width, height covering the whole texture.
     */
    fun resize(sourceTexture: OpenGLTexture, cropRect: Rect = Rect.FULL, onBufferAvailable: (FloatBuffer) -> Unit)
}
