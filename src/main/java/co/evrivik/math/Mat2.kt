package co.evrivik.math

/**
 * A 2x2 matrix. Commonly used to describe 2D transformations.
 */
class Mat2(
    elements: FloatArray,
    layout: MatrixLayout = MatrixLayout.default
) : Matrix<Mat2>(elements, 2, layout) {

    /**
     * Each vector fills the slots its getter reads, so Mat2(m.x, m.y, m.layout) rebuilds m.
     */
    constructor(x: Vec2, y: Vec2, layout: MatrixLayout = MatrixLayout.default) : this(
        FloatArray(4).apply {
            for (i in 0..1) {
                this[layout(0, i, 2)] = x.elements[i]
                this[layout(1, i, 2)] = y.elements[i]
            }
        }, layout
    )

    constructor(layout: MatrixLayout = MatrixLayout.default) : this(FloatArray(4), layout)

    override fun factory(elements: FloatArray, order: Int, layout: MatrixLayout): Mat2 =
        Mat2(elements, layout)

    /** Gets the [x] column of this matrix. */
    val x: Vec2
        get() = Vec2(
            elements[layout(0, 0, 2)],
            elements[layout(0, 1, 2)]
        )

    /** Gets the [y] column of this matrix. */
    val y: Vec2
        get() = Vec2(
            elements[layout(1, 0, 2)],
            elements[layout(1, 1, 2)]
        )

    /**
     * Returns a copy of this matrix, with the [x] column replaced with [x].
     * @param x The new [x] column.
     * @return The column-wise replacement matrix.
     */
    fun withX(x: Vec2): Mat2 = Mat2(x, y, layout)

    /**
     * Returns a copy of this matrix, with the [y] column replaced with [y].
     * @param y The new [y] column.
     * @return The column-wise replacement matrix.
     */
    fun withY(y: Vec2): Mat2 = Mat2(x, y, layout)

    /**
     * Returns a [Mat3] that is the combination of this matrix padded in the z dimension with the column [z].
     * @param z The column to pad the matrix with.
     * @return The padded matrix.
     */
    fun withZ(z: Vec3): Mat3 = Mat3(x.xyz, y.xyz, z, layout)

    /**
     * Returns this same instance, not a copy.
     */
    val mat2: Mat2 get() = this

    /**
     * Returns a [Mat3] that is the combination of this matrix padded in the z dimension with [zAxis].
     *
     *  x.x  x.y 0
     *  y.x  y.y 0
     *   0    0  1
     */
    val mat3: Mat3
        get() = Mat3(x.xyz, y.xyz, Vec3.zAxis, layout)

    /**
     * Returns a [Mat4] that is the combination of this matrix padded in the z and w dimension.
     *
     *  x.x  x.y 0 0
     *  y.x  y.y 0 0
     *   0    0  1 0
     *   0    0  0 1
     */
    val mat4: Mat4
        get() = Mat4(
            Vec4(x, 0f, 0f),
            Vec4(y, 0f, 0f),
            Vec4(0f, 0f, 1f, 0f),
            Vec4.wAxis,
            layout
        )

    /**
     * Find this matrices inverse (opposite). This is the matrix that when multiplied by this matrix, will return the identity matrix.
     * @return The inverse, or null if no inverse exists.
     */
    override fun inverse(): Mat2? {
        // Determinant ad - bc. Example: diagonal 2 and 4 with zero off-diagonals gives 8.
        val determinant = elements[layout(0, 0, 2)] * elements[layout(1, 1, 2)] -
            elements[layout(0, 1, 2)] * elements[layout(1, 0, 2)]
        // Only an exact zero is rejected. Nearly singular matrices still invert, with very large
        // entries.
        if (determinant == 0f) {
            return null
        }
        val invDet = 1 / determinant
        // Swap the diagonal, negate the off-diagonals and scale by 1 / determinant. Example:
        // diagonal 2 and 4 gives 0.5 and 0.25.
        val inverse = FloatArray(4).apply {
            this[layout(0, 0, 2)] = elements[layout(1, 1, 2)] * invDet
            this[layout(0, 1, 2)] = -elements[layout(0, 1, 2)] * invDet
            this[layout(1, 0, 2)] = -elements[layout(1, 0, 2)] * invDet
            this[layout(1, 1, 2)] = elements[layout(0, 0, 2)] * invDet
        }
        // The inverse keeps this matrix's layout, so the indices written above stay valid.
        return Mat2(inverse, layout)
    }

    /**
     * Multiply by a [Vec2].
     * @param rhs The right hand side of the multiplication.
     * @return The product of the two.
     */
    fun mul(rhs: Vec2): Vec2 = Vector.matMulVec(this, rhs)

    /**
     * An empty companion lets extension functions be declared on Mat2.Companion.
     */
    companion object
}
