/*
 * Turns tightly packed RGB buffers into opaque ARGB_8888 bitmaps. Each pixel takes three
 * consecutive elements in row order, read by absolute index, so the buffer position is ignored.
 * Float channels are clamped to 0..1 and scaled; byte channels are read unsigned. Each buffer
 * needs width*height*3 elements.
 */
package co.evrivik.tracker

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Bounds this to [min, max]; for example, 1.3 becomes 1.0 and -0.2 becomes 0.
 */
internal fun Float.clamp(min: Float, max: Float): Float = max(min, min(max, this))

internal fun FloatBuffer.toBitmap(width: Int, height: Int): Bitmap {
    val pixels = IntArray(width * height) {
        val r = this[it * 3].clamp(0f, 1f)
        val g = this[it * 3 + 1].clamp(0f, 1f)
        val b = this[it * 3 + 2].clamp(0f, 1f)

        // The conversion truncates: 0.999 gives 254, and only 1.0 gives 255.
        val red = (r * 255).toInt()
        val green = (g * 255).toInt()
        val blue = (b * 255).toInt()

        // Alpha is fixed at 0xFF, red sits in bits 16-23, green in 8-15 and blue in 0-7.
        0xFF000000.toInt() or (red shl 16) or (green shl 8) or blue
    }

    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

internal fun ByteBuffer.toBitmap(width: Int, height: Int): Bitmap {
    val pixels = IntArray(width * height) {
        // Masking turns a signed byte into 0..255, so -1 becomes 255.
        val r = this[it * 3].toInt() and 0xFF
        val g = this[it * 3 + 1].toInt() and 0xFF
        val b = this[it * 3 + 2].toInt() and 0xFF
        0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
    }

    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

private fun FloatBuffer.max(): Float {
    var result = 0f
    for (i in 0 until this.limit()) {
        result = max(result, this[i])
    }

    return result
}

private fun ByteBuffer.max(): Int {
    var result = 0
    for (i in 0 until this.limit()) {
        result = max(result, abs(this[i].toInt()))
    }

    return result
}
