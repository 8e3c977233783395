/*
 * Shared element-wise arithmetic for fixed-size float vectors. Each operation builds a fresh array
 * of the same size through map and hands it to the subclass's factory, so results keep the
 * concrete type T. Binary operations index rhs by this vector's indices, so both operands are
 * expected to have equal size. Double operands are narrowed to Float once, before the loop. Matrix
 * products look up each matrix entry through the matrix's layout function.
 */
package co.evrivik.math

import kotlin.math.sqrt

abstract class Vector<T: Vector<T>> internal constructor(internal val elements: FloatArray): Vec<T>{
    override fun plus(rhs: T) = map { i, a -> a + rhs.elements[i] }
    override fun minus(rhs: T) = map { i, a -> a - rhs.elements[i] }
    override fun plus(rhs: Double): T {
        val f = rhs.toFloat()
        return map { _, a -> a + f }
    }
    override fun plus(rhs: Float) = map { _, a -> a + rhs }
    override fun minus(rhs: Double): T {
        val f = rhs.toFloat()
        return map { _, a -> a - f }
    }
    override fun minus(rhs: Float) = map { _, a -> a - rhs }
    override fun times(rhs: T) = map { i, a -> a * rhs.elements[i] }
    override fun times(rhs: Double): T {
        val f = rhs.toFloat()
        return map { _, a -> a * f }
    }
    override fun times(rhs: Float) = map { _, a -> a * rhs }
    override fun div(rhs: T) = map { i, a -> a / rhs.elements[i] }
    override fun div(rhs: Double): T {
        val f = rhs.toFloat()
        return map { _, a -> a / f }
    }
    override fun div(rhs: Float) = map { _, a -> a / rhs }
    override fun unaryMinus() = map { _, a -> -a }
    /**
     * Reverses the division so each element becomes rhs / a; invDiv(2f) on (1, 4) gives (2, 0.5).
     */
    override fun invDiv(rhs: Double): T {
        val f = rhs.toFloat()
        return map { _, a -> f / a }
    }
    override fun invDiv(rhs: Float) = map { _, a -> rhs / a }

    override fun sum() = elements.sum()
    override fun length() = sqrt(elements.fold(0f) { acc, v -> acc + v*v})
    /**
     * On an empty array minOrNull gives null, and !! then throws.
     */
    override fun min() = elements.minOrNull()!!
    override fun max() = elements.maxOrNull()!!
    override fun dot(rhs: T) = elements.foldIndexed(0f) { i, a, v -> a + v * rhs.elements[i] }
    /**
     * Returns null for a zero-length vector instead of dividing by zero; (3, 4) has length 5 and
     * becomes (0.6, 0.8).
     */
    override fun normalized(): T? {
        val len = length()
        if(len == 0f) return null
        return map { _, a -> a / len }
    }
    override fun normalized(fallback: T) = normalized() ?: fallback

    override fun elementWise(rhs: T, operation: Vec.BinaryOperator) = map { i, a -> operation.invoke(a, rhs.elements[i]) }
    override fun elementWise(operation: Vec.UnaryOperator) = factory(FloatArray(elements.size){ operation.invoke(elements[it]) })
    override fun zero(): T = factory(FloatArray(elements.size) { 0f })
    override fun one(): T = factory(FloatArray(elements.size) { 1f })

    /**
     * Returns the backing array itself, so writes to it change this vector.
     */
    override fun floatArray() = elements
    fun asList() = elements.asList()

    override fun toString(): String {
        return elements.joinToString(prefix = this::class.simpleName + "(", postfix = ")") { it.toString() }
    }

    private inline fun map(operation: (Int, Float) -> Float) = factory(FloatArray(elements.size){
        operation(it, elements[it])
    })

    // Row vector times matrix
    protected fun <M : Matrix<M>> vecMulMat(mat: M): T {
        // Each result[i] sums elements[col] times the entry that layout maps from (col, i), which
        // is matrix column i.
        val result = FloatArray(elements.size)
        for (i in elements.indices) {
            var sum = 0f
            for (col in 0 until mat.order) {
                sum += elements[col] * mat.elements[mat.layout.invoke(col, i, mat.order)]
            }
            result[i] = sum
        }
        return factory(result)
    }

    protected abstract fun factory(elements: FloatArray): T

    protected companion object {
        // Matrix times column vector
        fun <M : Matrix<M>, V : Vector<V>> matMulVec(mat: M, vec: V): V {
            // Uses the same accumulation with the index pair swapped to (i, col), so each
            // result[i] is the dot product of matrix row i with vec.
            val result = FloatArray(vec.elements.size)
            for (i in vec.elements.indices) {
                var sum = 0f
                for (col in 0 until mat.order) {
                    sum += vec.elements[col] * mat.elements[mat.layout.invoke(i, col, mat.order)]
                }
                result[i] = sum
            }
            return vec.factory(result)
        }
    }
}
