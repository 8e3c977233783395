/*
 * Extension functions let matrices and vectors multiply by a quaternion on the right, and convert
 * rotation matrices back into quaternions. The private quaternion function serves both Mat3 and
 * Mat4 by reading only the upper-left 3×3 block through layout and order.
 */
@file:JvmName("QuaternionKt")

package co.evrivik.math

import kotlin.math.sqrt
import kotlin.math.withSign

/**
 * Uses the quaternion's matrix in the receiver's own layout so both operands share one element
 * order.
 */
fun Mat3.mul(rhs: Quaternion): Mat3 {
    return when(layout) {
        MatrixLayout.RowMajor -> this.mul(rhs.mat3RowMajor)
        MatrixLayout.ColumnMajor -> this.mul(rhs.mat3ColumnMajor)
    }
}

fun Mat4.mul(rhs: Quaternion): Mat4 {
    return when(layout) {
        MatrixLayout.RowMajor -> this.mul(rhs.mat4RowMajor)
        MatrixLayout.ColumnMajor -> this.mul(rhs.mat4ColumnMajor)
    }
}

/**
 * The JvmName stops this top-level function from clashing on the JVM with the extension below,
 * which has the same signature there.
 */
@JvmName("mulVectorByQuaternion")
fun mul(vector: Vec3, quaternion: Quaternion) = vector.mul(quaternion)

fun Vec3.mul(rhs: Quaternion): Vec3 {
    val temp = (2 * rhs.ijk).cross(this)
    return this + rhs.r * temp + rhs.ijk.cross(temp)
}

fun Mat3.quaternion() : Quaternion = quaternion(elements, layout, order)
fun Mat4.quaternion() : Quaternion = quaternion(elements, layout, order)
private fun quaternion(elements: FloatArray, layout: MatrixLayout, order: Int): Quaternion {
    val xy1 = -elements[layout(1, 0, order)] + elements[layout(0, 1, order)]
    val zx1 = -elements[layout(0, 2, order)] + elements[layout(2, 0, order)]
    val yz1 = -elements[layout(2, 1, order)] + elements[layout(1, 2, order)]
    val xy2 = elements[layout(1, 0, order)] + elements[layout(0, 1, order)]
    val zx2 = elements[layout(0, 2, order)] + elements[layout(2, 0, order)]
    val yz2 = elements[layout(2, 1, order)] + elements[layout(1, 2, order)]
    val xy12 = xy1 * xy1
    val zx12 = zx1 * zx1
    val yz12 = yz1 * yz1
    val xy22 = xy2 * xy2
    val zx22 = zx2 * zx2
    val yz22 = yz2 * yz2
    // Diagonal entries of the rotation matrix
    val d0 = elements[0]
    // Diagonal indices are row·order+col in either layout, for example 0, 5 and 10 for a 4×4.
    val d1 = elements[order + 1]
    val d2 = elements[order * 2 + 2]
    val c = d0 + d1 + d2
    // Each squared component comes from its trace form when that is positive, otherwise from the
    // off-diagonal sums and differences, and the differences supply the signs. The identity gives
    // c=3, so r=1, while ci=-1 takes the fallback 0/4, so i=0.
    val r = sqrt(if(c > 0f) 1 + c else (yz12 + zx12 + xy12) / (3f - c)) * 0.5f
    val ci = d0 - d1 - d2
    val i = sqrt(if(ci > 0f) 1 + ci else (yz12 + zx22 + xy22) / (3f - ci)).withSign(yz1) * 0.5f
    val cj = -d0 + d1 - d2
    val j = sqrt(if(cj > 0f) 1 + cj else (zx12 + yz22 + xy22) / (3f - cj)).withSign(zx1) * 0.5f
    val ck = -d0 - d1 + d2
    val k = 0.5f * sqrt(if(ck > 0f) 1 + ck else (yz22 + zx22 + xy12) / (3f - ck)).withSign(xy1)
    return Quaternion(r, i, j, k)
}
