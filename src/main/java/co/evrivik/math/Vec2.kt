package co.evrivik.math

/**
 * A two-element vector built from x and y or a raw array, with with-methods that build new vectors
 * and widening to Vec3 or Vec4 with z set to 0 and w set to 1.
 */
class Vec2(elements: FloatArray) : Vector<Vec2>(elements) {

    override fun factory(elements: FloatArray) = Vec2(elements)

    constructor(x: Double, y: Double) : this(numArrayOf(x, y))
    constructor(x: Float, y: Float) : this(numArrayOf(x, y))
    constructor(x: Int, y: Int) : this(numArrayOf(x, y))
    constructor() : this(FloatArray(2))

    val x get() = elements[0]
    val y get() = elements[1]

    fun withX(x: Float) = Vec2(x, y)
    fun withY(y: Float) = Vec2(x, y)
    fun withZ(z: Float) = Vec3(x, y, z)

    /**
     * Returns this same instance rather than a copy.
     */
    val xy get() = this
    val xyz get() = Vec3(x, y, 0f)
    val xyzw get() = Vec4(x, y, 0f, 1f)

    infix fun mul(mat: Mat2) = vecMulMat(mat)

    companion object {
        val xAxis = Vec2(1f, 0f)
        val yAxis = Vec2(0f, 1f)
        val zero = Vec2()
        val one = Vec2(1f, 1f)
    }
}
