/*
 * RGBA colour held as four floats. It can be built from floats, from doubles, from 0–255 ints or
 * from a packed int, and it converts back to a packed int or to Vec2, Vec3 and Vec4 views.
 */
package co.evrivik.math

import kotlin.math.max
import kotlin.math.min

/**
 * Represents an RGBA color value.
 */
class Col : Vector<Col> {

    override fun factory(elements: FloatArray) = Col(elements)


    constructor(elements: FloatArray) : super(elements)

    constructor(r: Float, g: Float, b: Float, a: Float) : super(floatArrayOf(r, g, b, a).numArrayOf())
    constructor(r: Float, g: Float, b: Float) : super(floatArrayOf(r, g, b, 1.0f).numArrayOf())

    /**
     * Int channels are divided by 255, so 128 gives about 0.502. The three-argument forms set
     * alpha to 1.
     */
    constructor(r: Int, g: Int, b: Int, a: Int) : super(floatArrayOf(r / 255.0f, g / 255.0f, b / 255.0f, a / 255.0f).numArrayOf())
    constructor(r: Int, g: Int, b: Int) : super(floatArrayOf(r / 255.0f, g / 255.0f, b / 255.0f, 1.0f).numArrayOf())

    constructor(r: Double, g: Double, b: Double, a: Double) : super(numArrayOf(r, g, b, a))
    constructor(r: Double, g: Double, b: Double) : super(numArrayOf(r, g, b, 1.0))

    constructor() : super(floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f).numArrayOf())


    val r get() = elements[0]
    val g get() = elements[1]
    val b get() = elements[2]
    val a get() = elements[3]

    /**
     * Alpha is set to fully opaque rather than removed.
     */
    val rgb get() = Col(r, g, b, 1.0f)

    val xy get() = Vec2(elements.sliceArray(0..1))
    val xyz get() = Vec3(elements.sliceArray(0..2))
    val xyzw get() = Vec4(elements)


    fun withR(r: Float) = Col(r, g, b, a)
    fun withG(g: Float) = Col(r, g, b, a)
    fun withB(b: Float) = Col(r, g, b, a)
    fun withA(a: Float) = Col(r, g, b, a)

    // Channels mapped to a negative index are missing; missing alpha defaults to opaque
    constructor(color: Int, channelMap: IntArray = RGB): this(
        floatArrayOf(
            if (channelMap[0] >= 0) (color shr (channelMap[0] * 8) and 0xFF) / 255.0f else 0.0f,
            if (channelMap[1] >= 0) (color shr (channelMap[1] * 8) and 0xFF) / 255.0f else 0.0f,
            if (channelMap[2] >= 0) (color shr (channelMap[2] * 8) and 0xFF) / 255.0f else 0.0f,
            if (channelMap[3] >= 0) (color shr (channelMap[3] * 8) and 0xFF) / 255.0f else 1.0f
        ).numArrayOf()
    )

    /**
     * Each channel is multiplied by 255, truncated and shifted to byte channelMap[i], and a
     * negative index drops the channel. For example, r 1.0 and g 0.5 with RGBA give 0xFF or 0x7F00
     * = 0x7FFF in the low bytes. The default keeps alpha, while unpacking defaults to RGB.
     */
    fun toInt(channelMap: IntArray = RGBA) =
        (if (channelMap[0] < 0) 0 else (r * 255).toInt() shl (channelMap[0] * 8)) or
        (if (channelMap[1] < 0) 0 else (g * 255).toInt() shl (channelMap[1] * 8)) or
        (if (channelMap[2] < 0) 0 else (b * 255).toInt() shl (channelMap[2] * 8)) or
        (if (channelMap[3] < 0) 0 else (a * 255).toInt() shl (channelMap[3] * 8))

    /**
     * Each channel is pinned into 0 to 1, so 1.2 becomes 1.0.
     */
    fun clamp() = Col(
        floatArrayOf(
            max(0.0f, min(1.0f, r)),
            max(0.0f, min(1.0f, g)),
            max(0.0f, min(1.0f, b)),
            max(0.0f, min(1.0f, a))
        ).numArrayOf()
    )

    companion object {

        // Each array gives the byte index (0 = lowest) for r, g, b and a in that order, and -1
        // marks an absent channel.
        val RGBA = intArrayOf(0, 1, 2, 3)
        val BGRA = intArrayOf(2, 1, 0, 3)

        val RGB = intArrayOf(0, 1, 2, -1)
        val BGR = intArrayOf(2, 1, 0, -1)

    }



}
