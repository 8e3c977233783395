/*
 * Mat4 is a 4x4 float matrix stored in one flat array of 16 elements, where every read and write
 * goes through layout(row, column, 4) so the same code serves row-major and column-major storage.
 * Rows are read as the Vec4 properties x, y, z and w, and the four-vector constructor writes them
 * back, which is how the withX-style copies are built. inverse works directly on the stored
 * elements and returns null when the matrix is singular, while product, transpose and printing
 * come from Matrix.
 */
package co.evrivik.math

class Mat4(elements: FloatArray, layout: MatrixLayout = MatrixLayout.default) :
	Matrix<Mat4>(elements, 4, layout)
{
	/**
	 * Ignores order because every Mat4 has order 4; the base class calls this to build results of
	 * the same type.
	 */
	override fun factory(elements: FloatArray, order: Int, layout: MatrixLayout) =
		Mat4(elements, layout)

	constructor(
		x: Vec4,
		y: Vec4,
		z: Vec4,
		w: Vec4,
		layout: MatrixLayout = MatrixLayout.default
	) : this(FloatArray(16).also {
		// Each vector fills one row, x in row 0 through w in row 3, with component i going to
		// column i; layout picks the flat index.
		for (i in 0..3)
		{
			it[layout(0, i, 4)] = x.elements[i]
			it[layout(1, i, 4)] = y.elements[i]
			it[layout(2, i, 4)] = z.elements[i]
			it[layout(3, i, 4)] = w.elements[i]
		}
	}, layout)

	/**
	 * Reads row 0 as a new Vec4; y, z and w below read rows 1 to 3 in the same way.
	 */
	val x
		get() = Vec4(
			elements[layout(0, 0, 4)], elements[layout(0, 1, 4)],
			elements[layout(0, 2, 4)], elements[layout(0, 3, 4)],
		)
	val y
		get() = Vec4(
			elements[layout(1, 0, 4)], elements[layout(1, 1, 4)],
			elements[layout(1, 2, 4)], elements[layout(1, 3, 4)],
		)
	val z
		get() = Vec4(
			elements[layout(2, 0, 4)], elements[layout(2, 1, 4)],
			elements[layout(2, 2, 4)], elements[layout(2, 3, 4)],
		)
	val w
		get() = Vec4(
			elements[layout(3, 0, 4)], elements[layout(3, 1, 4)],
			elements[layout(3, 2, 4)], elements[layout(3, 3, 4)],
		)

	/**
	 * The parameter shadows the property of the same name, so only that row is replaced and the
	 * other three are copied from this matrix, keeping its layout.
	 */
	fun withX(x: Vec4) = Mat4(x, y, z, w, layout)
	fun withY(y: Vec4) = Mat4(x, y, z, w, layout)
	fun withZ(z: Vec4) = Mat4(x, y, z, w, layout)
	fun withW(w: Vec4) = Mat4(x, y, z, w, layout)

	/**
	 * Leading blocks built through the xy and xyz swizzles of the first rows, with the same
	 * layout.
	 */
	val mat2 get() = Mat2(x.xy, y.xy, layout)
	val mat3 get() = Mat3(x.xyz, y.xyz, z.xyz, layout)
	val mat4 get() = this

	constructor(layout: MatrixLayout = MatrixLayout.default)
		: this(FloatArray(16), layout)

	override fun inverse(): Mat4?
	{
		// Inverse by cofactor expansion over 2x2 minors of the upper and lower row pairs
		val m01 = elements[layout(0, 0, 4)] * elements[layout(1, 1, 4)] - elements[layout(1, 0, 4)] * elements[layout(0, 1, 4)]
		val m02 = elements[layout(0, 0, 4)] * elements[layout(1, 2, 4)] - elements[layout(1, 0, 4)] * elements[layout(0, 2, 4)]
		val m03 = elements[layout(0, 0, 4)] * elements[layout(1, 3, 4)] - elements[layout(1, 0, 4)] * elements[layout(0, 3, 4)]
		val m12 = elements[layout(0, 1, 4)] * elements[layout(1, 2, 4)] - elements[layout(1, 1, 4)] * elements[layout(0, 2, 4)]
		val m13 = elements[layout(0, 1, 4)] * elements[layout(1, 3, 4)] - elements[layout(1, 1, 4)] * elements[layout(0, 3, 4)]
		val m23 = elements[layout(0, 2, 4)] * elements[layout(1, 3, 4)] - elements[layout(1, 2, 4)] * elements[layout(0, 3, 4)]

		// The n values are the matching 2x2 minors of rows 2 and 3, so each determinant term pairs
		// a top minor with its complementary bottom one.
		val n23 = elements[layout(2, 2, 4)] * elements[layout(3, 3, 4)] - elements[layout(3, 2, 4)] * elements[layout(2, 3, 4)]
		val n13 = elements[layout(2, 1, 4)] * elements[layout(3, 3, 4)] - elements[layout(3, 1, 4)] * elements[layout(2, 3, 4)]
		val n12 = elements[layout(2, 1, 4)] * elements[layout(3, 2, 4)] - elements[layout(3, 1, 4)] * elements[layout(2, 2, 4)]
		val n03 = elements[layout(2, 0, 4)] * elements[layout(3, 3, 4)] - elements[layout(3, 0, 4)] * elements[layout(2, 3, 4)]
		val n02 = elements[layout(2, 0, 4)] * elements[layout(3, 2, 4)] - elements[layout(3, 0, 4)] * elements[layout(2, 2, 4)]
		val n01 = elements[layout(2, 0, 4)] * elements[layout(3, 1, 4)] - elements[layout(3, 0, 4)] * elements[layout(2, 1, 4)]

		// Laplace expansion along the top two rows; for the identity, m01 and n23 are 1 and every
		// other minor is 0, so the determinant is 1.
		val determinant = m01 * n23 - m02 * n13 + m03 * n12 +
		                  m12 * n03 - m13 * n02 + m23 * n01

		// Only an exact zero is rejected; a nearly singular matrix still gets an inverse, with
		// very large entries.
		if (determinant == 0F)
			return null

		val invDet = 1 / determinant

		// Each entry is a cofactor times invDet, written at the transposed position; for the
		// identity, entry (0,0) is 1 * n23 = 1 and the off-diagonal sums come to 0, giving the
		// identity back.
		return Mat4(FloatArray(16).also {
			it[layout(0, 0, 4)] = (elements[layout(1, 1, 4)] * n23 - elements[layout(1, 2, 4)] * n13 + elements[layout(1, 3, 4)] * n12) * invDet
			it[layout(0, 1, 4)] = (-elements[layout(0, 1, 4)] * n23 + elements[layout(0, 2, 4)] * n13 - elements[layout(0, 3, 4)] * n12) * invDet
			it[layout(0, 2, 4)] = (elements[layout(3, 1, 4)] * m23 - elements[layout(3, 2, 4)] * m13 + elements[layout(3, 3, 4)] * m12) * invDet
			it[layout(0, 3, 4)] = (-elements[layout(2, 1, 4)] * m23 + elements[layout(2, 2, 4)] * m13 - elements[layout(2, 3, 4)] * m12) * invDet

			it[layout(1, 0, 4)] = (-elements[layout(1, 0, 4)] * n23 + elements[layout(1, 2, 4)] * n03 - elements[layout(1, 3, 4)] * n02) * invDet
			it[layout(1, 1, 4)] = (elements[layout(0, 0, 4)] * n23 - elements[layout(0, 2, 4)] * n03 + elements[layout(0, 3, 4)] * n02) * invDet
			it[layout(1, 2, 4)] = (-elements[layout(3, 0, 4)] * m23 + elements[layout(3, 2, 4)] * m03 - elements[layout(3, 3, 4)] * m02) * invDet
			it[layout(1, 3, 4)] = (elements[layout(2, 0, 4)] * m23 - elements[layout(2, 2, 4)] * m03 + elements[layout(2, 3, 4)] * m02) * invDet

			it[layout(2, 0, 4)] = (elements[layout(1, 0, 4)] * n13 - elements[layout(1, 1, 4)] * n03 + elements[layout(1, 3, 4)] * n01) * invDet
			it[layout(2, 1, 4)] = (-elements[layout(0, 0, 4)] * n13 + elements[layout(0, 1, 4)] * n03 - elements[layout(0, 3, 4)] * n01) * invDet
			it[layout(2, 2, 4)] = (elements[layout(3, 0, 4)] * m13 - elements[layout(3, 1, 4)] * m03 + elements[layout(3, 3, 4)] * m01) * invDet
			it[layout(2, 3, 4)] = (-elements[layout(2, 0, 4)] * m13 + elements[layout(2, 1, 4)] * m03 - elements[layout(2, 3, 4)] * m01) * invDet

			it[layout(3, 0, 4)] = (-elements[layout(1, 0, 4)] * n12 + elements[layout(1, 1, 4)] * n02 - elements[layout(1, 2, 4)] * n01) * invDet
			it[layout(3, 1, 4)] = (elements[layout(0, 0, 4)] * n12 - elements[layout(0, 1, 4)] * n02 + elements[layout(0, 2, 4)] * n01) * invDet
			it[layout(3, 2, 4)] = (-elements[layout(3, 0, 4)] * m12 + elements[layout(3, 1, 4)] * m02 - elements[layout(3, 2, 4)] * m01) * invDet
			it[layout(3, 3, 4)] = (elements[layout(2, 0, 4)] * m12 - elements[layout(2, 1, 4)] * m02 + elements[layout(2, 2, 4)] * m01) * invDet
		}, layout)
	}

	fun mul(rhs: Vec4) = matMulVec(this, rhs)

	/**
	 * Empty, but it lets extension functions be declared on Mat4.Companion and called as
	 * Mat4.name(...).
	 */
	companion object {}
}
