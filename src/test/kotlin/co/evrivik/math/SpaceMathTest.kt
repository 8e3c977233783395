/*
 * Tests quaternion, matrix, camera and colour math on known rotations, mostly the quarter turn
 * about z that must carry x onto y. Results are compared element by element through near, within
 * 1e-5 by default. h is √0.5, so (h, h, 0) is x turned halfway to y.
 */
package co.evrivik.math

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.sqrt

class SpaceMathTest {
    private val h = sqrt(0.5f)
    private val quarterZ = Quaternion.fromRotation(PIf / 2, Vec3.zAxis)

    private fun near(expected: Vec<*>, actual: Vec<*>, delta: Float = 1e-5f) =
        assertArrayEquals(expected.floatArray(), actual.floatArray(), delta)

    @Test
    fun quaternionTurnsXOntoYAboutZ() {
        // The same rotation written three ways must agree.
        near(Vec3.yAxis, Vec3.xAxis.mul(quarterZ))
        near(Vec3.yAxis, mul(Vec3.xAxis, quarterZ))
        near(Vec3.yAxis, quarterZ.mul(Vec3.xAxis))
        // mul composes: the right-hand rotation acts first, x -> y about z, then y -> z about x
        near(Vec3.zAxis, Quaternion.fromRotation(PIf / 2, Vec3.xAxis).mul(quarterZ).mul(Vec3.xAxis))
    }

    @Test
    fun slerpHalfwayIsHalfTheAngleAndTakesTheShortArc() {
        near(Vec3(h, h, 0f), Vec3.xAxis.mul(Quaternion.identity.slerp(quarterZ, 0.5f)))
        // -q is the same rotation as q
        near(Vec3(h, h, 0f), Vec3.xAxis.mul(Quaternion.identity.slerp(-quarterZ, 0.5f)))
        // A t of 2 does not carry past the target to a half turn; the result stays at quarterZ.
        near(quarterZ, Quaternion.identity.slerp(quarterZ, 2f))
    }

    @Test
    fun matricesRotateLikeQuaternions() {
        near(Vec3.yAxis, Vec3.xAxis mul Mat3.rotateZ(PIf / 2))
        near(Vec3.yAxis, Vec3.xAxis mul quarterZ.mat3RowMajor)
        // Row-major and column-major matrices of the same rotation give the same product, so mul
        // follows the layout.
        near(Vec3.yAxis, Vec3.xAxis mul quarterZ.mat3ColumnMajor)
        // Vec4 from a Vec3 has w = 1, which the rotation keeps.
        near(Vec4(0f, 1f, 0f, 1f), Vec4(Vec3.xAxis).mul(quarterZ.mat4ColumnMajor))
        // The axis (0, 0, 3) is not unit length, and the result matches the unit z axis.
        near(Vec3.yAxis, Vec3.xAxis mul Mat3.rotate(PIf / 2, Vec3(0f, 0f, 3f), MatrixLayout.ColumnMajor))
        // the rotation taking one direction onto another, here 45 degrees
        near(Vec3(h, h, 0f), Vec3.xAxis mul Mat3.rotate(Vec3.xAxis, Vec3(2f, 2f, 0f)))
        // the rotation of a scaled matrix is read back as the quaternion
        val q = Quaternion.fromRotation(0.7f, Vec3(1f, 2f, 2f) / 3f)
        val back = Mat3.scale(2f, 3f, 4f).mul(q.mat3RowMajor).rotation()
        // q and −q are the same rotation, so the sign is made to match before comparing.
        near(q, if (back.r < 0f) -back else back)
    }

    @Test
    fun eulerAnglesRoundTripAndNameTheirAxes() {
        near(Vec3(0.1f, 0.2f, 0.3f), Quaternion.fromEuler(0.1f, 0.2f, 0.3f).toEuler())
        // An angle only in the third place equals the quarter turn about z, so that angle is about
        // z.
        near(quarterZ, Quaternion.fromEuler(0f, 0f, PIf / 2))
        val (angle, axis) = quarterZ.toRotation()
        assertEquals(PIf / 2, angle, 1e-5f)
        near(Vec3.zAxis, axis)
    }

    @Test
    fun expUndoesLog() {
        // Includes two quaternions that are not unit length.
        for (q in listOf(quarterZ, Quaternion(2f, 0f, 0f, 0f), Quaternion(-2f, 0f, 0f, 0f))) {
            near(q, q.log().exp())
        }
    }

    @Test
    fun inversesGiveTheIdentity() {
        val m4 = Mat4.rotate(0.3f, 0.5f, 0.7f).mul(Mat4.translate(1f, 2f, 3f)).mul(Mat4.scale(2f, 3f, 4f))
        near(Mat4.identity(), m4.mul(m4.inverse()!!))
        // The transposed values are read as column-major, so inverse and mul are checked in that
        // layout too.
        val m4c = Mat4(m4.transposed().floatArray(), MatrixLayout.ColumnMajor)
        near(Mat4.identity(), m4c.mul(m4c.inverse()!!))
        val m3 = Mat3(Vec3(2f, 1f, 0f), Vec3(0f, 3f, 1f), Vec3(1f, 0f, 4f))
        near(Mat3.identity(), m3.mul(m3.inverse()!!))
        val m2 = Mat2(Vec2(2f, 1f), Vec2(5f, 3f))
        near(Mat2.identity(), m2.mul(m2.inverse()!!))
        // The rows (1, 2) and (2, 4) give a determinant of 1 × 4 − 2 × 2 = 0, so there is no
        // inverse.
        assertNull(Mat2(Vec2(1f, 2f), Vec2(2f, 4f)).inverse())
        // a rotation's inverse is its transpose
        near(Mat3.rotateX(0.4f).transposed(), Mat3.rotateX(0.4f).inverse()!!)
    }

    @Test
    fun paddingAndZeroMatricesHaveTheirSize() {
        // Smaller identities widen to the 4×4 identity.
        near(Mat4.identity(), Mat2.identity().mat4)
        near(Mat4.identity(), Mat3.identity().mat4)
        // Default constructors give all-zero matrices.
        near(Mat2(FloatArray(4)), Mat2())
        near(Mat3(FloatArray(9)), Mat3())
        near(Mat4(FloatArray(16)), Mat4())
    }

    @Test
    fun viewAndProjectionMapEyeNearAndFar() {
        val eye = Vec3(1f, 2f, 5f)
        val view = Mat4.viewRH(eye, Vec3(0f, 0f, -1f), Vec3.yAxis)
        near(Vec4(0f, 0f, 0f, 1f), Vec4(eye).mul(view))
        // The view looks along −z with y up, so it is axis-aligned, and an offset from the eye
        // passes through unchanged.
        near(Vec4(1f, 0f, -2f, 1f), Vec4(eye + Vec3(1f, 0f, -2f)).mul(view))
        val persp = Mat4.perspRH(PIf / 2, 2f, 1f, 10f)
        // A point on the near plane z = −1 gets depth 0.
        assertEquals(0f, Vec4(0f, 0f, -1f, 1f).mul(persp).dehomog()!!.z, 1e-5f)
        // At the far plane, 10 / 10 = 1 in y. x is divided by the aspect of 2, giving 0.5, and
        // depth is 1.
        near(Vec3(0.5f, 1f, 1f), Vec4(10f, 10f, -10f, 1f).mul(persp).dehomog()!!)
        val ortho = Mat4.orthoRH(4f, 2f, 1f, 3f)
        // Width 4 and height 2 map x = 2 and y = 1 to 1, and the far plane z = −3 to depth 1.
        near(Vec4(1f, 1f, 1f, 1f), Vec4(2f, 1f, -3f, 1f).mul(ortho))
        near(Vec3(1f, 2f, 3f), Mat4.translate(1f, 2f, 3f).translation())
    }

    @Test
    fun cameraRotatesViewAboutVerticalAndOrbitsItsTarget() {
        val camera = Camera.lookTo(Vec3.zero, Vec3(2f, 0f, 0f), Vec3.zAxis)
        val turned = camera.rotate(PIf / 2, 0f)
        // The view starts along x, and an azimuth of a quarter turn carries it onto y while up
        // stays z.
        near(Vec3.yAxis, turned.view)
        near(Vec3.zAxis, turned.up)
        // a positive zenith turns the view up towards the vertical, stopping short of it
        near(Vec3(h, 0f, h), camera.rotate(0f, PIf / 4).view)
        // A zenith of π is stopped 0.01π short of straight up.
        assertEquals(0.01f * PIf, kotlin.math.acos(camera.rotate(0f, PIf).view.z), 1e-4f)
        // With a third angle of 0, right follows the view round to x.
        near(Vec3.xAxis, camera.rotate(PIf / 2, 0f, 0f).right)
        // looking about a vertical splits into the same azimuth and zenith
        near(Vec3(h, 0f, h), camera.lookTo(Vec3(1f, 0f, 1f), Vec3.zAxis).view)
        near(Vec3.yAxis, camera.lookTo(Vec3(0f, 3f, 0f), Vec3.zAxis).view)
        // off the axes, looking where it already looks or only tilting keeps a finite view
        val oblique = Camera.lookTo(Vec3.zero, Vec3(-4f, -2f, 0.5f), Vec3.zAxis)
        near(oblique.view, oblique.lookTo(Vec3(-4f, -2f, 0.5f), Vec3.zAxis).view)
        near(Vec3(-4f, -2f, 1.5f).normalized()!!, oblique.lookTo(Vec3(-4f, -2f, 1.5f), Vec3.zAxis).view)
        // turning the view turns up with it
        val looked = Camera.lookAt(Vec3.zero, Vec3(1f, 0f, -1f), Vec3.zAxis).lookAt(Vec3(3f, 0f, 0f))
        near(Vec3.zAxis, looked.up)
        // forward moves two units along the view.
        near(Vec3(2f, 0f, 0f), looked.forward(2f).origin)

        var controls = OrbitCameraControls.from(Vec3(5f, 0f, 0f), Vec3.zero, 4f)
        near(Vec3(5f, 0f, 0f), controls.camera.eye)
        controls = controls.tick(1f)
        // One tick carries the eye from (5, 0, 0) round to (0, 5, 0), still 5 from the target.
        near(Vec3(0f, 5f, 0f), controls.camera.eye)
        near(Vec3(0f, -1f, 0f), controls.camera.view)
        // The view matrix puts the target 5 units straight ahead, along −z.
        near(Vec4(0f, 0f, -5f, 1f), Vec4(Vec3.zero).mul(controls.camera.viewMatrix))
    }

    @Test
    fun colorsPackAndClamp() {
        val packed = 0x80FF4020.toInt()
        // Packing back as RGBA gives the same int.
        assertEquals(packed, Col(packed, Col.RGBA).toInt())
        // Read as BGR, the same int gives r 0xFF, g 0x40 and b 0x20 with alpha 0xFF, so the 0x80
        // top byte is not used as alpha.
        near(Col(0xFF, 0x40, 0x20, 0xFF), Col(packed, Col.BGR))
        // Each channel is clamped to [0, 1].
        near(Col(1f, 0f, 0.5f, 1f), Col(2f, -1f, 0.5f, 1f).clamp())
    }
}
