/*
 * An axis-aligned rectangle stored as a four-element Vector of x, y, width and height; factory
 * makes Vector arithmetic return Rect. Every operation returns a new Rect. ImageFaceTracker uses
 * normalizeBy to convert pixel rects to 0..1 units.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.Vec2
import co.evrivik.math.Vector
import co.evrivik.math.numArrayOf
import kotlin.math.max

class Rect : Vector<Rect> {
    private constructor(elements: FloatArray) : super(elements)

    constructor(x: Float, y: Float, width: Float, height: Float)
            : this(numArrayOf(x, y, width, height))

    constructor(origin: Vec2, size: Vec2)
            : this(numArrayOf(origin.x, origin.y, size.x, size.y))

    constructor()
            : this(numArrayOf(0.0F, 0.0F, 1.0F, 1.0F))

    override fun factory(elements: FloatArray) = Rect(elements)

    val x get() = elements[0]
    val y get() = elements[1]
    val width get() = elements[2]
    val height get() = elements[3]
    val origin get() = Vec2(x, y)
    val extent get() = Vec2(width, height)

    val minX get() = elements[0]
    val minY get() = elements[1]
    val maxX get() = elements[0] + elements[2]
    val maxY get() = elements[1] + elements[3]

    fun area() = width * height
    /**
     * Stretches the shorter side to match the longer one but keeps the origin, so the rect grows
     * right or down rather than about its centre.
     */
    fun expandToSquare() = max(width, height).let { size -> Rect(x, y, size, size) }
    fun scaleWidthHeight(sw: Float, sh: Float) = Rect(x, y, width * sw, height * sh)
    fun scaleXY(sx: Float, sy: Float) = Rect(x * sx, y * sy, width, height)
    fun scale(sx: Float, sy: Float) = Rect(x * sx, y * sy, width * sx, height * sy)
    fun scale(s: Vec2) = Rect(x * s.x, y * s.y, width * s.x, height * s.y)

    /**
     * Keeps the centre fixed. For example, x=0, width=10 and sx=2 give x = 0+5-10 = -5 and width
     * 20, so the centre stays at 5.
     */
    fun scaleAroundCenter(sx: Float, sy: Float): Rect
        = Rect(
            x = x + width / 2.0F - (width * sx) / 2.0F,
            y = y + height / 2.0F - (height * sy) / 2.0F,
            width = width * sx,
            height = height * sy
        )

    fun offset(dx: Float, dy: Float): Rect
            = Rect(x + dx, y + dy, width, height)

    /**
     * Mirrors within maxHeight. For example, y=0.1 and height=0.2 with the default 1.0 give y=0.7.
     */
    fun flipY(maxHeight: Float = 1.0F) = Rect(x, maxHeight - height - y, width, height)

    fun toArray() = numArrayOf(x, y, width, height)
    fun toFloatArray() = floatArrayOf(x, y, width, height)

    /**
     * dx and dy are total shrink amounts, split evenly between both sides; negative values grow
     * the rect.
     */
    fun insetBy(dx: Float, dy: Float)
            = Rect(x + dx / 2.0F, y + dy / 2.0F, width - dx, height - dy)

    fun normalizeBy(size: Vec2) = Rect(x / size.x, y / size.y, width / size.x, height / size.y)

    companion object {
        val FULL = Rect(0.0F, 0.0F, 1.0F, 1.0F)
    }
}
