/*
 * Matrix is the shared base for square float matrices of a given order, mapping (row, column) to
 * flat indices through its MatrixLayout, while subclasses supply the typed factory and inverse.
 */
package co.evrivik.math

abstract class Matrix<T: Matrix<T>>(
	elements: FloatArray,
	val order: Int,
	val layout: MatrixLayout = MatrixLayout.default
) : Vector<T>(elements)
{
	protected abstract fun factory(
		elements: FloatArray, order: Int, layout: MatrixLayout
	): T
	override fun factory(elements: FloatArray) = factory(elements, order, layout)

	fun transposed(): T
	{
		val transposedElements = FloatArray(elements.size)

		for (i in 0 until order)
			for (j in 0 until order)
				transposedElements[layout(j, i, order)] =
					elements[layout(i, j, order)]

		return factory(transposedElements)
	}

	/**
	 * Reuses the same FloatArray under the opposite layout, which reads as the transpose without
	 * copying, so both matrices share storage.
	 */
	fun transposedLayout() = factory(elements, order, layout.transposed)

	fun mul(rhs: T): T
	{
		val d = FloatArray(elements.size)

		for (i in 0 until order)
			for (j in 0 until order)
			{
				var sum = 0F
				for (k in 0 until order)
					// Each operand is read through its own layout, so mixed layouts multiply
					// correctly; rhs is taken to have this order, and the result uses this layout.
					sum += elements[layout(i, k, order)] * rhs.elements[
						rhs.layout(k, j, order)
					]
				d[layout(i, j, order)] = sum
			}

		return factory(d)
	}

	@ElementWiseMatrixMultiplication
	override operator fun times(rhs: T) = super.times(rhs)

	abstract fun inverse(): T?

	fun inverse(default: T) = inverse() ?: default

	/**
	 * Groups elements in storage order, so a column-major matrix prints its columns as the Vec
	 * groups.
	 */
	override fun toString(): String =
		elements.toList().chunked(order).map { row ->
			row.joinToString { it.toString() }
		}.joinToString(
			separator = "), Vec$order( ",
			prefix = "${this::class.simpleName}(Vec$order(",
			postfix = "))"
		) { it }
}
