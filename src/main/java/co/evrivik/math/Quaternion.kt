/*
 * Represents rotations as quaternions stored as four floats in i, j, k, r order, though the
 * constructors take r first. Companion factories build them from an axis and angle, from Euler
 * angles or from a matrix, and instance methods convert back, compose rotations by the Hamilton
 * product and rotate vectors. Matrix products reuse delegated rotation matrices, picked to match
 * the other operand's layout. slerp, quadrangle and spline build on inverse, log and exp to
 * interpolate along a chain of rotations.
 */
package co.evrivik.math

import co.evrivik.functional.flazy
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

class Quaternion(elements: FloatArray) : Vector<Quaternion>(elements){

    companion object {
        val identity = Quaternion()

        fun fromMatrix(mat: Mat4): Quaternion = mat.quaternion()

        /**
         * The axis must be unit length for a unit result; an angle of π about (0,0,1) gives c=0
         * and s=1, so r=0 and k=1.
         */
        fun fromRotation(angle: Float, x: Float, y: Float, z: Float): Quaternion {
            val c = cos(angle / 2.0).toFloat()
            val s = sin(angle / 2.0).toFloat()
            return Quaternion(c, x * s, y * s, z * s)
        }
        fun fromRotation(angle: Float, vec: Vec3) = fromRotation(angle, vec.x, vec.y, vec.z)

        /**
         * The half-angle products are shared across the components, and toEuler reverses this
         * conversion.
         */
        fun fromEuler(x: Float, y: Float, z: Float): Quaternion {
            val hx = x / 2
            val cosx = cos(hx.toDouble()).toFloat()
            val sinx = sin(hx.toDouble()).toFloat()
            val hy = y / 2
            val cosy = cos(hy.toDouble()).toFloat()
            val siny = sin(hy.toDouble()).toFloat()
            val hz = z / 2
            val cosz = cos(hz.toDouble()).toFloat()
            val sinz = sin(hz.toDouble()).toFloat()
            val sinxsiny = sinx * siny
            val sinxcosy = sinx * cosy
            val cosxcosy = cosx * cosy
            val cosxsiny = cosx * siny
            return Quaternion(cosxcosy * cosz + sinxsiny * sinz,
                              sinxcosy * cosz - cosxsiny * sinz,
                              cosxsiny * cosz + sinxcosy * sinz,
                              cosxcosy * sinz - sinxsiny * cosz)
        }
        fun fromEuler(vec: Vec3) = fromEuler(vec.x, vec.y, vec.z)
    }
    val r get() = elements[3]
    val i get() = elements[0]
    val j get() = elements[1]
    val k get() = elements[2]
    val ijk get() = Vec3(i, j, k)
    val xyzw get() = Vec4(elements)

    val mat3RowMajor: Mat3 by flazy { toMat3(MatrixLayout.RowMajor) }
    val mat3ColumnMajor: Mat3 by flazy { toMat3(MatrixLayout.ColumnMajor) }
    val mat4RowMajor: Mat4 by flazy { toMat4(MatrixLayout.RowMajor) }
    val mat4ColumnMajor: Mat4 by flazy { toMat4(MatrixLayout.ColumnMajor) }

    /**
     * Each parameter shadows the property of the same name, so only that one component changes.
     */
    fun withR(r: Float) = Quaternion(r, i, j, k)
    fun withI(i: Float) = Quaternion(r, i, j, k)
    fun withJ(j: Float) = Quaternion(r, i, j, k)
    fun withK(k: Float) = Quaternion(r, i, j, k)

    /**
     * Hamilton product this·rhs, which is not commutative; newR is packed last to match the
     * storage order.
     */
    fun mul(rhs: Quaternion) : Quaternion {
        val newR = r * rhs.r - i * rhs.i - j * rhs.j - k * rhs.k
        val newI = r * rhs.i + i * rhs.r + j * rhs.k - k * rhs.j
        val newJ = r * rhs.j - i * rhs.k + j * rhs.r + k * rhs.i
        val newK = r * rhs.k + i * rhs.j - j * rhs.i + k * rhs.r
        return factory(numArrayOf(newI, newJ, newK, newR))
    }

    fun mul(rhs: Mat3): Mat3 = when(rhs.layout) {
        MatrixLayout.RowMajor -> mat3RowMajor.mul(rhs)
        MatrixLayout.ColumnMajor -> mat3ColumnMajor.mul(rhs)
    }

    fun mul(rhs: Mat4): Mat4 = when(rhs.layout) {
        MatrixLayout.RowMajor -> mat4RowMajor.mul(rhs)
        MatrixLayout.ColumnMajor -> mat4ColumnMajor.mul(rhs)
    }

    /**
     * This is the inherited component-wise product, not rotation composition like mul.
     */
    @ElementWiseQuaternionMultiplication
    override operator fun times(rhs: Quaternion): Quaternion = super.times(rhs)

    /**
     * Rotates rhs by a unit quaternion: t = 2(ijk×v) and result = v + r·t + ijk×t. For 90° about z
     * (r=k≈0.7071) and v=(1,0,0), t=(0,1.414,0) and ijk×t=(-1,0,0), giving (0,1,0).
     */
    fun mul(rhs: Vec3): Vec3 {
        val temp = (2 * ijk).cross(rhs)
        return rhs + r * temp + ijk.cross(temp)
    }

    /**
     * Returns the conjugate divided by the squared norm; a zero quaternion yields the identity
     * instead.
     */
    fun inverse(): Quaternion {
        val norm = r * r + i * i + j * j + k * k
        return if(norm == 0f) Quaternion()
                else factory(numArrayOf(-i / norm, -j / norm, -k / norm, r / norm))
    }

    /**
     * Pure reals take ln|r| directly; otherwise the vector part is scaled by atan2(l, r)/l and the
     * real part becomes ln of the norm.
     */
    fun log(): Quaternion = if (i == 0f && j == 0f && k == 0f) {
        when {
            r > 0f -> Quaternion(ln(r), 0f, 0f, 0f)
            r < 0f -> Quaternion(ln(-r), PIf, 0f, 0f)
            else -> Quaternion()
        }
    } else {
        val l = sqrt(i * i + j * j + k * k)
        val c = atan2(l, r) / l
        val d = ln(length())
        Quaternion(d, i * c, j * c, k * c)
    }

    /**
     * Inverse of log, computing e^r·(cos l, sin l·v/l); l = 0 is split off to avoid dividing by
     * zero.
     */
    fun exp(): Quaternion = if (i == 0f && j == 0f && k == 0f) {
        val f = exp(r)
        Quaternion(f, 0f, 0f, 0f)
    } else {
        val l = sqrt(i * i + j * j + k * k)
        val f = exp(r)
        val c = f * sin(l) / l
        val d = f * cos(l)
        Quaternion(d, i * c, j * c, k * c)
    }

    /** @return First = Angle, Second = Axis of rotation. We assume
     * the quaternion is normalised so the axis does not scale the rotation.*/
    fun toRotation(): Pair<Float, Vec3> {
        // For a unit quaternion r = cos(angle/2), so r=0 with k=1 gives an angle of π about
        // (0,0,1).
        val angle = 2f * acos(r)
        val length = sqrt(i * i + j * j + k * k)
        // Near-zero rotations have no defined axis, so the x axis is returned.
        return if (length < 0.0001) Pair(angle, Vec3.xAxis)
                else Pair(angle, Vec3(i/length, j/length, k/length))
    }

    fun toEuler(): Vec3 {
        val PIOver2 = (PI / 2.0).toFloat()
        val eZ: Float
        val eY: Float
        val eX = atan2(2f * (r * i + j * k), 1f - 2f * (i * i + j * j))
        val sinP = 2f * (r * j - k * i)
        // Rounding can push sinP past ±1, where asin gives NaN, so the pitch is pinned to ±π/2.
        eY = if (abs(sinP) >= 1.0f) sign(sinP) * PIOver2 else asin(sinP)
        eZ = atan2(2f * (r * k + i * j), 1f - 2f * (j * j + k * k))
        return Vec3(eX, eY, eZ)
    }

    fun slerp(q: Quaternion, t: Float): Quaternion {
        val q1 = normalized() ?: Quaternion()
        var q2 = q.normalized() ?: Quaternion()

        if (t <= 0f) return q1
        if (t >= 1f) return q2

        var dot = q1.dot(q2)

        // q and -q are the same rotation; flipping q2 makes the blend take the shorter arc.
        if (dot < 0f) {
            dot = -dot
            q2 = -q2
        }

        // Near-parallel inputs make sin(theta) almost zero, so a normalised linear blend avoids
        // dividing by it.
        if (dot > .9995) {
            val result = (q1 * (1 - t) + q2 * t).normalized()
            return result ?: q1
        }

        val theta = acos(dot.toDouble()).toFloat()
        val invSin = 1f / sin(theta)
        val scale1 = sin((1 - t) * theta) * invSin
        val scale2 = sin(t * theta) * invSin
        val result = ((scale1 * q1) + (scale2 * q2)).normalized()
        return result ?: Quaternion()
    }

    /**
     * Builds the control point this·exp(-(log(this⁻¹q1) + log(this⁻¹q2))/4) from the neighbours q1
     * and q2.
     */
    private fun quadrangle(q1: Quaternion, q2: Quaternion): Quaternion {
        val inv = inverse()
        return mul(inv.mul(q1).log()
                .plus(inv.mul(q2).log()).div(-4f) .exp())
    }

    /**
     * Interpolates from this to q2, with q1 and q3 as the outer neighbours; the 2t(1-t) weight
     * makes the control-point term vanish at t=0 and t=1.
     */
    fun spline(q1: Quaternion, q2: Quaternion, q3: Quaternion, t: Float): Quaternion {
        val a = quadrangle(q1, q2)
        val b = q2.quadrangle(this, q3)
        return slerp(q2, t).slerp(a.slerp(b, t), 2 * t * (1 - t))
    }

    override fun factory(elements: FloatArray): Quaternion {
        return Quaternion(elements)
    }

    constructor(r: Float, i: Float, j: Float, k: Float): this(numArrayOf(i, j, k, r))
    constructor(r: Double, i: Double, j: Double, k: Double): this(numArrayOf(i, j, k, r))
    constructor(vec: Vec4): this(vec.elements)
    constructor(): this(numArrayOf(0f, 0f, 0f, 1f))

    override fun toString(): String {
        return "Quaternion($r, $i, $j, $k)"
    }

}
