/*
 * Declares the shared vector contract; the self-referencing bound makes arithmetic, normalization
 * and elementWise return the implementing type, so generic code such as the animator and
 * stabilizers combines values without casts. Float and Double scalar overloads sit beside the
 * vector-to-vector ones.
 */
package co.evrivik.math

interface Vec<T : Vec<T>> {

    fun length(): Float
    fun dot(rhs: T): Float

    fun min(): Float
    fun max(): Float
    fun sum(): Float
    /**
     * The nullable result leaves the replacement to the caller, as rot does with the raw vector.
     */
    fun normalized(): T?
    fun normalized(fallback: T): T

    fun floatArray(): FloatArray

    fun elementWise(operation: UnaryOperator): T
    fun elementWise(rhs: T, operation: BinaryOperator): T

    operator fun plus(rhs: T): T
    operator fun minus(rhs: T): T
    operator fun times(rhs: T): T
    operator fun div(rhs: T): T

    operator fun plus(rhs: Float): T
    operator fun minus(rhs: Float): T
    operator fun times(rhs: Float): T
    operator fun div(rhs: Float): T

    operator fun plus(rhs: Double): T
    operator fun minus(rhs: Double): T
    operator fun times(rhs: Double): T
    operator fun div(rhs: Double): T

    operator fun unaryMinus(): T

    infix fun invDiv(rhs: Float): T
    infix fun invDiv(rhs: Double): T

    fun zero(): T
    fun one(): T

    /** Float transform */
    fun interface UnaryOperator {
        operator fun invoke(a: Float): Float
    }

    /** Float transform with second argument */
    fun interface BinaryOperator {
        operator fun invoke(a: Float, b: Float): Float
    }

}
