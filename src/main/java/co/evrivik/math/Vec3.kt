/*
 * A three-element vector adding a cross product, a uniform-fill constructor and conversions to
 * Vec2, Vec4 and Col; xyz returns this instance.
 */
package co.evrivik.math

class Vec3(elements: FloatArray) : Vector<Vec3>(elements) {
    override fun factory(elements: FloatArray) = Vec3(elements)


    constructor(x: Double, y: Double, z: Double) : this(numArrayOf(x, y, z))
    constructor(x: Float, y: Float, z: Float) : this(numArrayOf(x, y, z))
    constructor(x: Int, y: Int, z: Int) : this(numArrayOf(x, y, z))
    constructor(xy: Vec2, z: Float) : this(numArrayOf(xy.x, xy.y, z))
    /**
     * Fills all three elements with one value, so Vec3(2f) is (2, 2, 2).
     */
    constructor(xyz: Float) : this(numArrayOf(xyz, xyz, xyz))
    constructor() : this(FloatArray(3))

    val x get() = elements[0]
    val y get() = elements[1]
    val z get() = elements[2]

    fun withX(x: Float) = Vec3(x, y, z)
    fun withY(y: Float) = Vec3(x, y, z)
    fun withZ(z: Float) = Vec3(x, y, z)
    fun withW(w: Float) = Vec4(x, y, z, w)

    /**
     * xAxis cross yAxis gives (0*0-0*1, 0*0-1*0, 1*1-0*0) = zAxis; swapping the operands negates
     * the result.
     */
    infix fun cross(rhs: Vec3) = Vec3(
        y * rhs.z - z * rhs.y,
        z * rhs.x - x * rhs.z,
        x * rhs.y - y * rhs.x
    )

    /**
     * sliceArray copies the first two elements into a new array, so the Vec2 shares no storage
     * with this vector.
     */
    val xy get() = Vec2(elements.sliceArray(0..1))
    val xyz get() = this
    val xyzw get() = Vec4(x, y, z, 1f)
    val rgb get() = Col(x, y, z)

    infix fun mul(mat: Mat3) = vecMulMat(mat)

    companion object {
        val xAxis = Vec3(1f, 0f, 0f)
        val yAxis = Vec3(0f, 1f, 0f)
        val zAxis = Vec3(0f, 0f, 1f)
        val zero = Vec3()
        val one = Vec3(1f, 1f, 1f)
    }
}
