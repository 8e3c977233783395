/*
 * Checks that after Quaternion's row-major matrix is used first, both it and the default
 * Mat3.rotateZ still carry x onto y for a quarter turn about z.
 */
package co.evrivik.math

import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** Its own class, so its own JVM: here a named layout is the first that the math classes see. */
class MatrixLayoutTest {
    @Test
    fun defaultLayoutStillWorksAfterANamedLayoutIsUsedFirst() {
        val quarterZ = Quaternion.fromRotation(PIf / 2, Vec3.zAxis)
        assertArrayEquals(Vec3.yAxis.floatArray(), (Vec3.xAxis mul quarterZ.mat3RowMajor).floatArray(), 1e-5f)
        assertArrayEquals(Vec3.yAxis.floatArray(), (Vec3.xAxis mul Mat3.rotateZ(PIf / 2)).floatArray(), 1e-5f)
    }
}
