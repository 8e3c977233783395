/*
 * Checks one fixed FaceTrackerResult, shared by every test, three ways: through its byte round
 * trip, blended with a changed copy, and against the face test. The round trip expects custom
 * bytes back whole and every field exact except the blendshape weights.
 */
package co.evrivik.tracker

import co.evrivik.blendshapes.EXPRESSION_BLENDSHAPES
import co.evrivik.io.ByteBuffer
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import co.evrivik.tracker.internal.Rect
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SerializeTest {
    private val result = FaceTrackerResult(
        mapOf("jawOpen" to 0.5f, "eyeBlink_L" to 1f),
        Vec2(0.25f, 0.75f),
        0.4f,
        Quaternion.fromRotation(0.7f, Vec3(0f, 1f, 0f)),
        0.9f,
        Vec2(640, 480),
        Rect.FULL,
        Vec2(0.5f, 0.5f),
        1f,
    )

    @Test
    fun resultRoundTripsThroughBytesWithCustomData() {
        // the custom data's 16-bit length is unsigned: 40,000 bytes come back whole
        val data = ByteArray(40_000) { it.toByte() }
        val (back, custom) = deserializeResult(result.serialize(data))
        assertArrayEquals(data, custom)
        // Names the result never set come back too, because the read-back map holds every name in
        // EXPRESSION_BLENDSHAPES.
        assertEquals(EXPRESSION_BLENDSHAPES.toSet(), back.blendshapes.keys)
        // 0.5 comes back as 127/255, not 128/255, and 1 comes back as 255/255, so weights survive
        // only to steps of 1/255.
        assertEquals(127 / 255f, back.blendshapes["jawOpen"]!!, 1e-6f)
        assertEquals(1f, back.blendshapes["eyeBlink_L"]!!, 1e-6f)
        assertArrayEquals(floatArrayOf(0.25f, 0.75f), back.normalizedImagePosition.floatArray(), 0f)
        assertEquals(0.4f, back.normalizedImageScale, 0f)
        assertArrayEquals(result.rotationQuaternion.floatArray(), back.rotationQuaternion.floatArray(), 0f)
        assertArrayEquals(floatArrayOf(640f, 480f), back.inputImageSize.floatArray(), 0f)
    }

    @Test
    fun aByteBufferOverPartOfAnArrayEndsWithItAndKeepsASetLimit() {
        // Over bytes 1 and 2 of a four-byte array only 2 bytes remain, so the buffer ends at
        // offset plus length, not at the array's end.
        val buffer = ByteBuffer.wrap(byteArrayOf(9, 1, 2, 9), 1, 2)
        assertEquals(2, buffer.remaining())
        buffer.limit(1)
        assertEquals(1, buffer.limit())
    }

    @Test
    fun interpolateBlendsLinearlyAndTheRotationAlongTheArc() {
        val other = result.copy(
            blendshapes = mapOf("jawOpen" to 1f, "cheekPuff" to 0.8f),
            normalizedImagePosition = Vec2(0.75f, 0.25f),
            normalizedImageScale = 0.8f,
            rotationQuaternion = Quaternion.identity,
            confidence = 0.1f,
        )
        // At 0.25 each value moves a quarter of the way, and a name missing on one side counts as
        // 0 there: jawOpen 0.5 + 0.25 × 0.5 = 0.625, eyeBlink_L 0.75, cheekPuff 0.2, scale 0.4 +
        // 0.1 = 0.5 and confidence 0.9 − 0.2 = 0.7.
        val mid = result.interpolate(other, 0.25f)
        assertEquals(mapOf("jawOpen" to 0.625f, "eyeBlink_L" to 0.75f, "cheekPuff" to 0.2f), mid.blendshapes)
        assertArrayEquals(floatArrayOf(0.375f, 0.625f), mid.normalizedImagePosition.floatArray(), 1e-6f)
        assertEquals(0.5f, mid.normalizedImageScale, 1e-6f)
        assertEquals(0.7f, mid.confidence, 1e-6f)
        // Identity is a zero angle, so a quarter of the way from 0.7 about y is 0.7 × 0.75 = 0.525
        // about y.
        assertArrayEquals(Quaternion.fromRotation(0.525f, Vec3(0f, 1f, 0f)).floatArray(), mid.rotationQuaternion.floatArray(), 1e-5f)
        // Factors −1 and 1 give back the very input objects, not blended copies.
        assertSame(result, result.interpolate(other, -1f))
        assertSame(other, result.interpolate(other, 1f))
    }

    @Test
    fun aFaceNeedsAConfidenceAboveThreeTenths() {
        assertTrue(result.hasFace())
        // Exactly 0.3 is not a face, so the confidence must be strictly above it.
        assertFalse(result.copy(confidence = 0.3f).hasFace())
        assertFalse(FaceTrackerResult.EMPTY.hasFace())
    }
}
