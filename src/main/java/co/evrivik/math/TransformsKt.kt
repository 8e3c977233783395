/*
 * Builds transform matrices as extension factories on the Mat2, Mat3 and Mat4 companions:
 * identity, scale, translate, rotation, a right-handed view matrix and orthographic and
 * perspective projections, plus readers that recover scale, translation and rotation from a
 * matrix. Most factories pack their arguments into a number array, let TransformsAux fill the
 * cells, and wrap the result in the matrix type with the requested MatrixLayout. The projection
 * builders instead set cells directly, using layout(row, col, 4) to pick the array index of each
 * off-diagonal cell so entries land correctly under the chosen layout. Double overloads of the
 * rotation and projection builders narrow their inputs to Float before any math.
 */
package co.evrivik.math

import kotlin.math.tan

/**
 * TransformsAux.eye gets no layout; the layout is handed only to the wrapping constructor.
 */
fun Mat2.Companion.identity(layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.eye(2), layout)
fun Mat3.Companion.identity(layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.eye(3), layout)
fun Mat4.Companion.identity(layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.eye(4), layout)

/**
 * A missing y repeats x, so scale(3.0) gives (3, 3). Unlike translate, TransformsAux.scale is not
 * given the layout.
 */
fun Mat2.Companion.scale(x: Double, y: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.scale(numArrayOf(x, y ?: x), 2), layout)
fun Mat2.Companion.scale(x: Float, y: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.scale(numArrayOf(x, y ?: x), 2), layout)
fun Mat2.Companion.scale(vec: Vec2, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.scale(vec.elements, 2), layout)

fun Mat3.Companion.scale(x: Double, y: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.scale(numArrayOf(x, y ?: x), 3), layout)
fun Mat3.Companion.scale(x: Float, y: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.scale(numArrayOf(x, y ?: x), 3), layout)
/**
 * Only two values go into a size-3 matrix; the third diagonal cell is left to TransformsAux.scale.
 */
fun Mat3.Companion.scale(vec: Vec2, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.scale(vec.elements, 3), layout)

/**
 * The chain z ?: y ?: x fills gaps from the left: scale(2.0, 3.0) gives (2, 3, 3) and scale(2.0)
 * gives (2, 2, 2).
 */
fun Mat3.Companion.scale(x: Double, y: Double? = null, z: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.scale(numArrayOf(x, y ?: x, z ?: y ?: x), 3), layout)
fun Mat3.Companion.scale(x: Float, y: Float? = null, z: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.scale(numArrayOf(x, y ?: x, z ?: y ?: x), 3), layout)
fun Mat3.Companion.scale(vec: Vec3, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.scale(vec.elements, 3), layout)

fun Mat4.Companion.scale(x: Double, y: Double? = null, z: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.scale(numArrayOf(x, y ?: x, z ?: y ?: x), 4), layout)
fun Mat4.Companion.scale(x: Float, y: Float? = null, z: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.scale(numArrayOf(x, y ?: x, z ?: y ?: x), 4), layout)
fun Mat4.Companion.scale(vec: Vec3, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.scale(vec.elements, 4), layout)
/**
 * This four-value form has no defaults, so the w diagonal is always set explicitly.
 */
fun Mat4.Companion.scale(x: Double, y: Double, z: Double, w: Double, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.scale(numArrayOf(x, y, z, w), 4), layout)
fun Mat4.Companion.scale(x: Float, y: Float, z: Float, w: Float, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.scale(numArrayOf(x, y, z, w), 4), layout)
fun Mat4.Companion.scale(vec: Vec4, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.scale(vec.elements, 4), layout)

/**
 * Translation cells lie off the diagonal, so their array index depends on storage order, which is
 * why the layout is passed to TransformsAux here.
 */
fun Mat2.Companion.translate(x: Double, y: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.translate(numArrayOf(x, y ?: x), 2, layout), layout)
fun Mat2.Companion.translate(x: Float, y: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.translate(numArrayOf(x, y ?: x), 2, layout), layout)
fun Mat2.Companion.translate(vec: Vec2, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.translate(vec.elements, 2, layout), layout)

fun Mat3.Companion.translate(x: Double, y: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.translate(numArrayOf(x, y ?: x), 3, layout), layout)
fun Mat3.Companion.translate(x: Float, y: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.translate(numArrayOf(x, y ?: x), 3, layout), layout)
/**
 * A Vec2 offset in a 3×3 matrix is the homogeneous 2D case.
 */
fun Mat3.Companion.translate(vec: Vec2, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.translate(vec.elements, 3, layout), layout)

fun Mat3.Companion.translate(x: Double, y: Double? = null, z: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.translate(numArrayOf(x, y ?: x, z ?: y ?: x), 3, layout), layout)
fun Mat3.Companion.translate(x: Float, y: Float? = null, z: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.translate(numArrayOf(x, y ?: x, z ?: y ?: x), 3, layout), layout)
fun Mat3.Companion.translate(vec: Vec3, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.translate(vec.elements, 3, layout), layout)

/**
 * Missing components copy earlier ones rather than defaulting to zero, so translate(5.0) moves by
 * 5 along all three axes, not only x.
 */
fun Mat4.Companion.translate(x: Double, y: Double? = null, z: Double? = null, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.translate(numArrayOf(x, y ?: x, z ?: y ?: x), 4, layout), layout)
fun Mat4.Companion.translate(x: Float, y: Float? = null, z: Float? = null, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.translate(numArrayOf(x, y ?: x, z ?: y ?: x), 4, layout), layout)
fun Mat4.Companion.translate(vec: Vec3, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.translate(vec.elements, 4, layout), layout)
/**
 * This form also sets the w component, which the three-value forms do not supply.
 */
fun Mat4.Companion.translate(x: Double, y: Double, z: Double, w: Double, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.translate(numArrayOf(x, y, z, w), 4, layout), layout)
fun Mat4.Companion.translate(x: Float, y: Float, z: Float, w: Float, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.translate(numArrayOf(x, y, z, w), 4, layout), layout)
fun Mat4.Companion.translate(vec: Vec4, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.translate(vec.elements, 4, layout), layout)

/**
 * A 2D rotation is built as a rotation about z; the Double angle is narrowed to Float first.
 */
fun Mat2.Companion.rotate(angle: Double, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.rotZ(angle.toFloat(), 2, layout), layout)
fun Mat2.Companion.rotate(angle: Float, layout: MatrixLayout = MatrixLayout.default) = Mat2(TransformsAux.rotZ(angle, 2, layout), layout)

fun Mat3.Companion.rotateX(angle: Double, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.rotX(angle.toFloat(), 3, layout), layout)
fun Mat3.Companion.rotateX(angle: Float, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.rotX(angle, 3, layout), layout)
fun Mat3.Companion.rotateY(angle: Double, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.rotY(angle.toFloat(), 3, layout), layout)
fun Mat3.Companion.rotateY(angle: Float, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.rotY(angle, 3, layout), layout)
fun Mat3.Companion.rotateZ(angle: Double, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.rotZ(angle.toFloat(), 3, layout), layout)
fun Mat3.Companion.rotateZ(angle: Float, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.rotZ(angle, 3, layout), layout)

/**
 * The result is Z·Y·X in that product order; rotations do not commute, so reordering these calls
 * changes the matrix.
 */
fun Mat3.Companion.rotate(angleX: Double, angleY: Double, angleZ: Double, layout: MatrixLayout = MatrixLayout.default): Mat3 {
    return rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))
}

fun Mat3.Companion.rotate(angleX: Float, angleY: Float, angleZ: Float, layout: MatrixLayout = MatrixLayout.default): Mat3 {
    return rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))
}

/**
 * If normalized() returns null, identity is returned instead of a rotation, so no exception
 * reaches the caller; otherwise TransformsAux receives the normalized axis.
 */
fun Mat3.Companion.rotate(angle: Double, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat3(TransformsAux.rot(angle.toFloat(), it.elements, 3, layout), layout)
} ?: Mat3(TransformsAux.eye(3), layout)

fun Mat3.Companion.rotate(angle: Float, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat3(TransformsAux.rot(angle, it.elements, 3, layout), layout)
} ?: Mat3(TransformsAux.eye(3), layout)

/**
 * The supplied cosine and sine are not checked here to satisfy cos² + sin² = 1; they are narrowed
 * and passed on as given.
 */
fun Mat3.Companion.rotate(cosAngle: Double, sinAngle: Double, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat3(TransformsAux.rot(cosAngle.toFloat(), sinAngle.toFloat(), it.elements, 3, layout), layout)
} ?: Mat3(TransformsAux.eye(3), layout)

fun Mat3.Companion.rotate(cosAngle: Float, sinAngle: Float, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat3(TransformsAux.rot(cosAngle, sinAngle, it.elements, 3, layout), layout)
} ?: Mat3(TransformsAux.eye(3), layout)

/**
 * Unlike the axis overloads, v1 and v2 are passed on without normalization or an identity
 * fallback.
 */
fun Mat3.Companion.rotate(v1: Vec3, v2: Vec3, layout: MatrixLayout = MatrixLayout.default) = Mat3(TransformsAux.rot(v1, v2, 3, layout), layout)

fun Mat4.Companion.rotateX(angle: Double, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.rotX(angle.toFloat(), 4, layout), layout)
fun Mat4.Companion.rotateX(angle: Float, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.rotX(angle, 4, layout), layout)
fun Mat4.Companion.rotateY(angle: Double, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.rotY(angle.toFloat(), 4, layout), layout)
fun Mat4.Companion.rotateY(angle: Float, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.rotY(angle, 4, layout), layout)
fun Mat4.Companion.rotateZ(angle: Double, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.rotZ(angle.toFloat(), 4, layout), layout)
fun Mat4.Companion.rotateZ(angle: Float, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.rotZ(angle, 4, layout), layout)

fun Mat4.Companion.rotate(angleX: Double, angleY: Double, angleZ: Double, layout: MatrixLayout = MatrixLayout.default): Mat4 {
    return rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))
}

fun Mat4.Companion.rotate(angleX: Float, angleY: Float, angleZ: Float, layout: MatrixLayout = MatrixLayout.default): Mat4 {
    return rotateZ(angleZ, layout).mul(rotateY(angleY, layout)).mul(rotateX(angleX, layout))
}

/**
 * The vector's x, y and z components are read as the three Euler angles.
 */
fun Mat4.Companion.rotate(angleXYZ: Vec3, layout: MatrixLayout = MatrixLayout.default): Mat4 {
    return rotateZ(angleXYZ.z, layout).mul(rotateY(angleXYZ.y, layout)).mul(rotateX(angleXYZ.x, layout))
}

/**
 * Same null-axis fallback as the Mat3 version, producing a 4×4 identity.
 */
fun Mat4.Companion.rotate(angle: Double, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat4(TransformsAux.rot(angle.toFloat(), it.elements, 4, layout), layout)
} ?: Mat4(TransformsAux.eye(4), layout)

fun Mat4.Companion.rotate(angle: Float, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat4(TransformsAux.rot(angle, it.elements, 4, layout), layout)
} ?: Mat4(TransformsAux.eye(4), layout)

fun Mat4.Companion.rotate(cosAngle: Double, sinAngle: Double, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat4(TransformsAux.rot(cosAngle.toFloat(), sinAngle.toFloat(), it.elements, 4, layout), layout)
} ?: Mat4(TransformsAux.eye(4), layout)

fun Mat4.Companion.rotate(cosAngle: Float, sinAngle: Float, axis: Vec3, layout: MatrixLayout = MatrixLayout.default) = axis.normalized()?.let {
    Mat4(TransformsAux.rot(cosAngle, sinAngle, it.elements, 4, layout), layout)
} ?: Mat4(TransformsAux.eye(4), layout)

fun Mat4.Companion.rotate(v1: Vec3, v2: Vec3, layout: MatrixLayout = MatrixLayout.default) = Mat4(TransformsAux.rot(v1, v2, 4, layout), layout)

/**
 * Builds a right-handed look-direction view: an orthonormal basis from view and up, with each
 * basis row carrying the negated projection of eye onto that axis.
 */
fun Mat4.Companion.viewRH(eye: Vec3, view: Vec3, up: Vec3, layout: MatrixLayout = MatrixLayout.default): Mat4 {
    // z points opposite the view direction, so the camera looks down −z; zAxis is used if the view
    // vector cannot be normalized.
    val z = (-view).normalized() ?: Vec3.zAxis
    // When up is parallel to view the cross product cannot be normalized, and xAxis is
    // substituted.
    val x = up.cross(z).normalized() ?: Vec3.xAxis
    // When z and x are unit length and perpendicular, their cross product is already unit length,
    // so y is not normalized.
    val y = z.cross(x)
    // With eye (0, 0, 5), view (0, 0, −1) and up (0, 1, 0), the basis is x (1, 0, 0), y (0, 1, 0),
    // z (0, 0, 1) and the offsets are 0, 0, −5, so the eye maps to the origin. The vectors are
    // laid out under layout.transposed and transposedLayout() then converts the result.
    return Mat4(Vec4(x, -eye.dot(x)), Vec4(y, -eye.dot(y)), Vec4(z, -eye.dot(z)), Vec4.wAxis, layout.transposed).transposedLayout()
}

/**
 * The diagonal maps width w and height h onto a span of 2 around the centre, with no x or y
 * offset. Float division means w or h of zero, or zNear equal to zFar, yields infinite or NaN
 * cells rather than throwing.
 */
fun Mat4.Companion.orthoRH(w: Double, h: Double, zNear: Double, zFar: Double, layout: MatrixLayout = MatrixLayout.default): Mat4 =
    TransformsAux.scale(
        numArrayOf(2 / w.toFloat(), 2 / h.toFloat(), 1 / (zNear.toFloat() - zFar.toFloat())),
        4
    ).apply {
        // With zNear 1 and zFar 11, the z scale and this offset are both −0.1, so view z −1 maps
        // to 0 and z −11 maps to 1.
        this[layout(3, 2, 4)] = zNear.toFloat() / (zNear.toFloat() - zFar.toFloat())
    }.let {
        Mat4(
            it,
            layout
        )
    }

/**
 * Float form of the same orthographic matrix, without narrowing.
 */
fun Mat4.Companion.orthoRH(w: Float, h: Float, zNear: Float, zFar: Float, layout: MatrixLayout = MatrixLayout.default): Mat4 =
    TransformsAux.scale(
        numArrayOf(2 / w, 2 / h, 1 / (zNear - zFar)),
        4
    ).apply {
        this[layout(3, 2, 4)] = zNear / (zNear - zFar)
    }.let {
        Mat4(
            it,
            layout
        )
    }

/**
 * Constructs perspective projection matrix
 * @param fov angle in radians
 **/
fun Mat4.Companion.perspRH(fov: Double, aspect: Double, zNear: Double, zFar: Double, layout: MatrixLayout = MatrixLayout.default) =
    perspRHNum(fov.toFloat(), aspect.toFloat(), zNear.toFloat(), zFar.toFloat(), layout)

/**
 * Constructs perspective projection matrix
 * @param fov angle in radians
 **/
fun Mat4.Companion.perspRH(fov: Float, aspect: Float, zNear: Float, zFar: Float, layout: MatrixLayout = MatrixLayout.default) =
    perspRHNum(fov, aspect, zNear, zFar, layout)

/**
 * Starts from an all-zero array; indices 0, 5 and 10 lie on the diagonal, so they need no layout
 * lookup.
 */
private fun perspRHNum(fov: Float, aspect: Float, zNear: Float, zFar: Float, layout: MatrixLayout = MatrixLayout.default): Mat4 =
    FloatArray(16).apply {
        // fov is the vertical angle: fov π/2 gives tan(π/4) = 1 and yScale 1; with aspect 2 the x
        // scale becomes 0.5.
        val yScale = 1 / tan(fov / 2)
        this[0] = yScale / aspect
        this[5] = yScale
        // With zNear 1 and zFar 11 this cell and the offset below are both −1.1, so z −1 gives 0/1
        // = 0 and z −11 gives 11/11 = 1, a 0-to-1 depth range.
        this[10] = zFar / (zNear - zFar)
        this[layout(3, 2, 4)] = (zNear * zFar) / (zNear - zFar)
        // This makes output w equal −z; index 15 stays 0, so w comes only from depth.
        this[layout(2, 3, 4)] = -1f
    }.let {
        Mat4(it, layout)
    }

/**
 * Constructs perspective projection matrix with symmetric perspective-view frustum.
 * @param fov angle in radians
 **/
fun Mat4.Companion.perspRHSymmetricZ(fov: Double, aspect: Double, zNear: Double, zFar: Double, layout: MatrixLayout = MatrixLayout.default) =
    perspRHSymmetricZNum(fov.toFloat(), aspect.toFloat(), zNear.toFloat(), zFar.toFloat(), layout)

/**
 * Constructs perspective projection matrix with symmetric perspective-view frustum.
 * @param fov angle in radians
 **/
fun Mat4.Companion.perspRHSymmetricZ(fov: Float, aspect: Float, zNear: Float, zFar: Float, layout: MatrixLayout = MatrixLayout.default) =
    perspRHSymmetricZNum(fov, aspect, zNear, zFar, layout)

/**
 * Same frustum as perspRHNum, but depth is mapped to −1..1 instead of 0..1.
 */
private fun perspRHSymmetricZNum(fov: Float, aspect: Float, zNear: Float, zFar: Float, layout: MatrixLayout = MatrixLayout.default): Mat4 =
    FloatArray(16).apply {
        val yScale = 1 / tan(fov / 2)
        this[0] = yScale / aspect
        this[5] = yScale
        // With zNear 1 and zFar 11 this cell is −1.2 and the offset is −2.2: z −1 gives −1/1 = −1,
        // and z −11 gives 11/11 = 1.
        this[10] = (zNear + zFar) / (zNear - zFar)
        this[layout(3, 2, 4)] = (2 * zNear * zFar) / (zNear - zFar)
        this[layout(2, 3, 4)] = -1f
    }.let {
        Mat4(it, layout)
    }

/**
 * The quaternion is passed unchanged to TransformsAux, which fills the 3×3 cells for the given
 * layout.
 */
fun Quaternion.toMat3(layout: MatrixLayout = MatrixLayout.default) = Mat3(
    TransformsAux.rot(this, 3, layout), layout
)

/**
 * Same as toMat3, but sized 4.
 */
fun Quaternion.toMat4(layout: MatrixLayout = MatrixLayout.default) = Mat4(
    TransformsAux.rot(this, 4, layout), layout
)

/******** aliases ********/

fun Mat2.scale(): Vec2 = Vec2(x.length(), y.length())
/**
 * Each value is a basis-vector length, so it is never negative: a reflected axis reports a
 * positive scale.
 */
fun Mat3.scale(): Vec3 = Vec3(x.length(), y.length(), z.length())
/**
 * Reads only the xy parts, treating the 3×3 matrix as a homogeneous 2D transform.
 */
fun Mat3.scale2() = Vec2(x.xy.length(), y.xy.length())
/**
 * Uses only xyz of each basis vector, so the fourth component does not affect the lengths.
 */
fun Mat4.scale(): Vec3 = Vec3(x.xyz.length(), y.xyz.length(), z.xyz.length())

/**
 * In the homogeneous 2D form the offset sits in the xy part of the third vector.
 */
fun Mat3.translation() = z.xy
/**
 * Reads the offset from the xyz part of the fourth vector.
 */
fun Mat4.translation() = w.xyz

/**
 * Normalizing each basis vector removes per-axis scale before quaternion() reads the rotation; the
 * vectors are not re-orthogonalized, so shear carries through.
 */
fun Mat3.rotation() = Mat3(x.normalized(x), y.normalized(y), z.normalized(z)).quaternion()
/**
 * Delegates to the Mat3 version through mat3, so the 4×4 offset does not enter.
 */
fun Mat4.rotation() = mat3.rotation()
