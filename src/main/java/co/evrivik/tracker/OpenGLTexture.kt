/*
 * Holds a GL texture id, its size and a 4x4 transform that defaults to identity. Callers can run
 * code under the texture's own lock through locked.
 */
package co.evrivik.tracker

import co.evrivik.async.ReentrantLock

class OpenGLTexture(
        val id: Int,
        val width: Int,
        val height: Int,
        var transform: FloatArray = floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        )
) {
    private val lock = ReentrantLock()

    fun aspect(): Double = width.toDouble() / height.toDouble()

    fun <T> locked(fn: () -> T): T {
        return lock.withLock(fn)
    }
}
