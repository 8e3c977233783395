/*
 * Tests the key-frame animators on Vec1 and quaternion values. ConfigurableAnimator plays its keys
 * for a given number of runs, where 0 means endless, through a pluggable interpolator that also
 * receives the neighbouring keys. SimpleAnimator sorts its keys and applies an easing, cumulative
 * turns durations into times, and the three quaternion interpolators must agree halfway through a
 * turn.
 */
package co.evrivik.math

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AnimatorTest {
    private fun keys(vararg pairs: Pair<Float, Float>) = pairs.map { (t, v) -> Animator.Key(t, Vec1(v)) }

    @Test
    fun configurableAnimatorPlaysBetweenKeyFramesForItsRunsThenHolds() {
        // The keys at times 0, 1 and 3 make one run 3 long, and two runs end at 6.
        val animator = ConfigurableAnimator(keys(0f to 0f, 1f to 10f, 3f to 30f), 2, vectorLerp())
        // A time before the first key clamps to the first value.
        assertEquals(0f, animator.frame(-1f).x, 0f)
        assertEquals(5f, animator.frame(0.5f).x, 1e-5f)
        // Time 2 is halfway between the keys at 1 and 3, so 10 + 0.5 × 20 = 20.
        assertEquals(20f, animator.frame(2f).x, 1e-5f)
        // Time 4 is in the second run: 4 − 3 = 1 lands on the key with value 10.
        assertEquals(10f, animator.frame(4f).x, 1e-5f)
        assertFalse(animator.finished(5.9f))
        assertEquals(30f, animator.frame(7f).x, 0f)
        assertTrue(animator.finished(6.1f))
        val endless = ConfigurableAnimator(keys(0f to 0f, 2f to 10f), 0, vectorLerp())
        // The run is 2 long, so 201 wraps to 1, halfway to 10, giving 5.
        assertEquals(5f, endless.frame(201f).x, 1e-4f)
        assertFalse(endless.finished(1e6f))
        assertEquals(7f, ConfigurableAnimator(keys(1f to 7f), 1, vectorLerp()).frame(5f).x, 0f)
    }

    @Test
    fun interpolatorGetsTheNeighbourKeysOfItsSegment() {
        val seen = mutableListOf<Pair<Float?, Float?>>()
        // The interpolator gets the fraction t, the two segment keys, the key before the segment
        // and the key after it, each null at the ends.
        val animator = ConfigurableAnimator(keys(0f to 0f, 1f to 1f, 3f to 2f, 4f to 3f), 1) { t, a, b, p, f ->
            seen.add(p?.value?.x to f?.value?.x)
            a * (1 - t) + b * t
        }
        animator.frame(0.5f)
        animator.frame(2f)
        animator.frame(3.5f)
        // At 0.5 there is no key before the segment and the key after is 2. At 2 they are 0 and 3.
        // At 3.5 the key before is 1 and there is none after.
        assertEquals(listOf(null to 2f, 0f to 3f, 1f to null), seen)
    }

    @Test
    fun simpleAnimatorSortsKeysAndEases() {
        val animator = SimpleAnimator(keys(2f to 10f, 0f to 0f))
        // The keys were given out of order. Halfway from 0 to 2 between values 0 and 10 gives 2.5.
        assertEquals(2.5f, animator.frame(0.5f).x, 1e-5f)
        assertEquals(10f, animator.frame(3f).x, 0f)
        assertFalse(animator.finished(2f))
        // The animation is finished only strictly after the last key time.
        assertTrue(animator.finished(2.1f))
        val eased = SimpleAnimator(keys(0f to 0f, 1f to 1f), cosineTransition)
        // This matches 0.5 − 0.5·cos(πt), since cos(π/4) = √0.5.
        assertEquals(0.5f - 0.5f * kotlin.math.sqrt(0.5f), eased.frame(0.25f).x, 1e-5f)
        assertEquals(0.5f, eased.frame(0.5f).x, 1e-5f)
    }

    @Test
    fun cumulativeAddsDurations() {
        // The times are read as durations and summed: 0, 0 + 1, 1 + 2.
        assertEquals(listOf(0f, 1f, 3f), keys(0f to 0f, 1f to 1f, 2f to 2f).cumulative().map { it.time })
    }

    @Test
    fun quaternionInterpolatorsTurnAboutTheAxis() {
        val angles = listOf(0f, 30f, 60f, 90f)
        // Keys one second apart turn 0, 30, 60 and 90 degrees about z, so time 1.5 should turn 45
        // degrees for every interpolator.
        val frames = angles.mapIndexed { i, a -> Animator.Key(i.toFloat(), Quaternion.fromRotation(a.radians, Vec3.zAxis)) }
        val expected = Quaternion.fromRotation(45.radians, Vec3.zAxis).floatArray()
        for (interpolator in listOf(quaternionLerp(), quaternionSlerp(), quaternionSpline())) {
            assertArrayEquals(expected, ConfigurableAnimator(frames, 1, interpolator).frame(1.5f).floatArray(), 1e-4f)
        }
        // a spline through equal keys stays there
        val still = frames.map { Animator.Key(it.time, frames[2].value) }
        assertArrayEquals(frames[2].value.floatArray(), ConfigurableAnimator(still, 1, quaternionSpline()).frame(1.5f).floatArray(), 1e-5f)
        // Two all-zero quaternions must give exactly Quaternion(), with no tolerance.
        assertArrayEquals(Quaternion().floatArray(), quaternionLerp()(0.5f, Quaternion(FloatArray(4)), Quaternion(FloatArray(4)), null, null).floatArray(), 0f)
    }
}
