/*
 * MatrixLayout maps a (row, column, order) position to a flat array index, and each layout's
 * transposed is the other one.
 */
package co.evrivik.math

sealed class MatrixLayout {
	abstract val transposed: MatrixLayout
	abstract operator fun invoke(row: Int, column: Int, order: Int): Int

	object RowMajor : MatrixLayout() {
		override val transposed = ColumnMajor
		/**
		 * With order 4, position (1, 2) gives index 6 here and 9 in ColumnMajor below.
		 */
		override fun invoke(row: Int, column: Int, order: Int) =
			(row) * order + column
	}

	object ColumnMajor : MatrixLayout() {
		override val transposed = RowMajor
		override fun invoke(row: Int, column: Int, order: Int) =
			(column) * order + row
	}

	companion object {
		val default: MatrixLayout get() = RowMajor
	}
}
