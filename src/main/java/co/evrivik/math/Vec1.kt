/*
 * A one-element vector over a FloatArray whose arithmetic comes from Vector via factory; the
 * widening getters pad with zeros, except w, which is 1.
 */
package co.evrivik.math

class Vec1(elements: FloatArray) : Vector<Vec1>(elements) {

    override fun factory(elements: FloatArray) = Vec1(elements)

    constructor(x: Double) : this(numArrayOf(x))
    constructor(x: Float) : this(numArrayOf(x))
    constructor(x: Int) : this(numArrayOf(x))
    constructor() : this(FloatArray(1))

    val x get() = elements[0]

    fun withX(x: Float) = Vec1(x)
    fun withY(y: Float) = Vec2(x, y)

    val xy get() = Vec2(x, 0f)
    val xyz get() = Vec3(x, 0f, 0f)
    val xyzw get() = Vec4(x, 0f, 0f, 1f)

    companion object {
        val xAxis = Vec1(1f)
        val zero = Vec1()
        // one is the same instance as xAxis.
        val one = xAxis
    }
}
