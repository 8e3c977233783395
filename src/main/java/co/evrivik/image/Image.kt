/*
 * Models images as sized raw pixel buffers, either integer arrays or float arrays tagged with
 * their per-pixel component layout.
 */
package co.evrivik.image

sealed class Image {
    abstract val width: Int
    abstract val height: Int

    class RawInt(override val width: Int, override val height: Int, val data: IntArray) : Image()
    class RawFloat(override val width: Int, override val height: Int, val data: FloatArray, val pixelComponents: PixelComponents) : Image()
}
