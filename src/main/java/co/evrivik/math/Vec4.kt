/*
 * A four-component float vector built on the shared Vector base. The constructors pack components
 * into a four-element array, and the accessors read fixed indices 0 to 3. Every arithmetic result
 * comes back as a new Vec4 through factory.
 */
package co.evrivik.math

@Suppress("SpellCheckingInspection")
class Vec4 internal constructor(elements: FloatArray): Vector<Vec4>(elements){
    val x: Float get() = elements[0]
    val y: Float get() = elements[1]
    val z: Float get() = elements[2]
    val w: Float get() = elements[3]
    val xy get() = Vec2(elements.sliceArray(0..1))
    val xyz get() = Vec3(elements.sliceArray(0..2))
    val xyzw get() = this
    val rgb get() = Col(x, y, z)
    val rgba get() = Col(elements)
    fun withX(x: Float) = Vec4(x, y, z, w)
    fun withY(y: Float) = Vec4(x, y, z, w)
    fun withZ(z: Float) = Vec4(x, y, z, w)
    fun withW(w: Float) = Vec4(x, y, z, w)

    constructor(x: Float, y: Float, z: Float, w: Float): this(numArrayOf(x, y, z, w))
    constructor(x: Int, y: Int, z: Int, w: Int): this(numArrayOf(x, y, z, w))
    constructor(x: Double, y: Double, z: Double, w: Double): this(numArrayOf(x, y, z, w))
    /**
     * A missing w defaults to 1f, so Vec4(Vec2(2f, 3f), 5f) is (2, 3, 5, 1), a homogeneous point.
     */
    constructor(xy: Vec2, z: Float): this(numArrayOf(xy.x, xy.y, z, 1f))
    constructor(xy: Vec2, z: Float, w: Float): this(numArrayOf(xy.x, xy.y, z, w))
    constructor(xy: Vec2, zw: Vec2): this(numArrayOf(xy.x, xy.y, zw.x, zw.y))
    constructor(xyz: Vec3): this(numArrayOf(xyz.x, xyz.y, xyz.z, 1f))
    constructor(xyz: Vec3, w: Float): this(numArrayOf(xyz.x, xyz.y, xyz.z, w))
    constructor(): this(FloatArray(4))

    /**
     * Divides x, y and z by w, so (4, 6, 8, 2) gives (2, 3, 4), and returns null when w is exactly
     * zero.
     */
    fun dehomog(): Vec3? {
        if(w == 0f) return null
        return Vec3(x / w, y / w, z / w)
    }

    /**
     * Treats this as a row vector on the left of mat, as computed by vecMulMat.
     */
    fun mul(mat: Mat4) = vecMulMat(mat)
    override fun factory(elements: FloatArray) = Vec4(elements)

    companion object {
        val xAxis = Vec4(1f, 0f, 0f, 0f)
        val yAxis = Vec4(0f, 1f, 0f, 0f)
        val zAxis = Vec4(0f, 0f, 1f, 0f)
        val wAxis = Vec4(0f, 0f, 0f, 1f)
        val zero = Vec4()
        val one = Vec4(1f, 1f, 1f, 1f)
    }
}
