package co.evrivik.math

/**
 * A 3x3 affine matrix type with optimized memory layout and operations.
 * Can be in either row-major or column-major order as defined by [MatrixLayout].
 * This class is intended to be low level and highly optimized for graphics rather than general matrix math.
 */
class Mat3(elements: FloatArray, layout: MatrixLayout = MatrixLayout.default): Matrix<Mat3>(elements, 3, layout) {

    /**
     * Order is ignored because a Mat3 is always 3x3.
     */
    override fun factory(elements: FloatArray, order: Int, layout: MatrixLayout) = Mat3(elements, layout)

    /**
     * Initializes the [Mat3] using three column [Vec3] arguments representing the x, y, and z column.
     * Note this means when declared inline, the values will appear transposed if you are operating in a
     * row-major matrix layout.
     *
     * For example, the identity matrix could be initialized with:
     * ```
     * val rowMajorIdentity = Mat3(
     *   Vec3(1f, 0f, 0f),
     *   Vec3(0f, 1f, 0f),
     *   Vec3(0f, 0f, 1f),
     * )
     * val columnMajorIdentity = Mat3(
     *   Vec3(1f, 0f, 0f),
     *   Vec3(0f, 1f, 0f),
     *   Vec3(0f, 0f, 1f),
     *   MatrixLayout.ColumnMajor
     * )
     * ```
     *
     * @param x The first column
     * @param y The second column
     * @param z The third column
     * @param layout Optionally specify the matrix layout.
     */
    constructor(x: Vec3, y: Vec3, z: Vec3, layout: MatrixLayout = MatrixLayout.default)
            : this(FloatArray(9).apply {
                // Each Vec3 fills one column, i walking its rows; layout maps (column, row) to the
                // storage index, so one loop serves both layouts.
                for(i in 0..2) {
                    this[layout(0, i, 3)] = x.elements[i]
                    this[layout(1, i, 3)] = y.elements[i]
                    this[layout(2, i, 3)] = z.elements[i]
                }
            },layout)

    companion object {}

    /** Constructs a zero matrix
     * @param layout Optionally specify the matrix layout, default to [MatrixLayout.default]
     */
    constructor(layout: MatrixLayout = MatrixLayout.default)
            : this(FloatArray(9),layout)

    /**
     * Gets the first column vector of the matrix
     */
    val x: Vec3
        get() = Vec3(elements[layout(0, 0, 3)], elements[layout(0, 1, 3)], elements[layout(0, 2, 3)])

    /**
     * Gets the second column vector of the matrix
     */
    val y: Vec3
        get() = Vec3(elements[layout(1, 0, 3)], elements[layout(1, 1, 3)], elements[layout(1, 2, 3)])

    /**
     * Gets the third column vector of the matrix
     */
    val z: Vec3
        get() = Vec3(elements[layout(2, 0, 3)], elements[layout(2, 1, 3)], elements[layout(2, 2, 3)])

    /**
     * Converts to a 2x2 matrix which may be a trivial type for
     * easier computation requiring less elements
     */
    val mat2: Mat2 get() = Mat2(x.xy, y.xy, layout)

    /**
     * Converts to a 4x4 matrix, using the w axis as the fourth column
     */
    val mat4: Mat4 get() = Mat4(Vec4(x, 0f), Vec4(y, 0f), Vec4(z, 0f), Vec4.wAxis, layout)

    /**
     * Converts the matrix to a [Mat3].
     */
    val mat3: Mat3 get() = this

    /**
     * Inverts by the adjugate over the determinant. Only an exact zero determinant returns null,
     * so nearly singular input still yields very large entries. For diag(2, 4, 5): the first minor
     * is 4*5 = 20, det = 2*20 = 40, and the first entry is 20/40 = 0.5.
     */
    override fun inverse(): Mat3? {
        val inverse = with (elements) {
            // These three minors are reused twice: to expand the determinant along column 0 and as
            // the inverse's column-0 entries.
            val minor00 = this[layout(1, 1, 3)] * this[layout(2, 2, 3)] - this[layout(1, 2, 3)] * this[layout(2, 1, 3)]
            val minor01 = this[layout(1, 2, 3)] * this[layout(2, 0, 3)] - this[layout(1, 0, 3)] * this[layout(2, 2, 3)]
            val minor02 = this[layout(1, 0, 3)] * this[layout(2, 1, 3)] - this[layout(1, 1, 3)] * this[layout(2, 0, 3)]
            val det = this[layout(0, 0, 3)] * minor00 + this[layout(0, 1, 3)] * minor01 + this[layout(0, 2, 3)] * minor02
            if (det == 0f)
                return null
            val invDet = 1 / det
            // Inside apply, plain this is the new array and this@with is the source, so writing
            // results never disturbs values still to be read.
            FloatArray(9).apply {
                this[layout(0, 0, 3)] = minor00 * invDet
                this[layout(0, 1, 3)] = (this@with[layout(0, 2, 3)] * this@with[layout(2, 1, 3)] - this@with[layout(0, 1, 3)] * this@with[layout(2, 2, 3)]) * invDet
                this[layout(0, 2, 3)] = (this@with[layout(0, 1, 3)] * this@with[layout(1, 2, 3)] - this@with[layout(0, 2, 3)] * this@with[layout(1, 1, 3)]) * invDet
                // Each minor lands at the transposed position, as the adjugate requires.
                this[layout(1, 0, 3)] = minor01 * invDet
                this[layout(1, 1, 3)] = (this@with[layout(0, 0, 3)] * this@with[layout(2, 2, 3)] - this@with[layout(0, 2, 3)] * this@with[layout(2, 0, 3)]) * invDet
                this[layout(1, 2, 3)] = (this@with[layout(0, 2, 3)] * this@with[layout(1, 0, 3)] - this@with[layout(0, 0, 3)] * this@with[layout(1, 2, 3)]) * invDet
                this[layout(2, 0, 3)] = minor02 * invDet
                this[layout(2, 1, 3)] = (this@with[layout(0, 1, 3)] * this@with[layout(2, 0, 3)] - this@with[layout(0, 0, 3)] * this@with[layout(2, 1, 3)]) * invDet
                this[layout(2, 2, 3)] = (this@with[layout(0, 0, 3)] * this@with[layout(1, 1, 3)] - this@with[layout(0, 1, 3)] * this@with[layout(1, 0, 3)]) * invDet
            }
        }
        // The result keeps the source layout, so index meaning is preserved.
        return Mat3(inverse, layout)
    }

    /**
     * Creates a new [Mat3] with the provided x axis and the existing y and z axes
     * @param x The new x axis
     */
    fun withX(x: Vec3) = Mat3(x, y, z, layout)

    /**
     * Creates a new [Mat3] with the provided y axis and the existing x and z axes
     * @param y The new y axis
     */
    fun withY(y: Vec3) = Mat3(x, y, z, layout)

    /**
     * Creates a new [Mat3] with the provided z axis and the existing x and y axes
     * @param z The new z axis
     */
    fun withZ(z: Vec3) = Mat3(x, y, z, layout)

    /**
     * Creates a new [Mat4] with the provided w axis and the existing x, y and z axes
     * @param w The new w axis
     */
    fun withW(w: Vec4) = Mat4(Vec4(x, 0f), Vec4(y, 0f), Vec4(z, 0f), w, layout)

    /**
     * Multiplies this matrix by the given vector
     * @param rhs The vector to transform
     */
    fun mul(rhs: Vec3) = Vector.matMulVec(this, rhs)
}
