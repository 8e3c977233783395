/*
 * Checks stabilizers, which map each new vector value to a pair of a successor stabilizer and a
 * smoothed output. The run helper passes each successor on through a series of inputs so that
 * state carries forward. The constant helper builds a stabilizer whose output ignores its input,
 * so tests can see what composite stabilizers do with their members' outputs.
 */
package co.evrivik.math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StabilizerTest {
    /**
     * Feeds the values in order and swaps in each returned successor before the next call,
     * collecting only the outputs.
     */
    private fun <T : Vec<T>> Stabilizer<T>.run(vararg values: T): List<T> {
        var stabilizer = this
        return values.map { value -> stabilizer.stabilize(value).also { stabilizer = it.first }.second }
    }

    private fun constant(x: Float) = object : Stabilizer<Vec1> {
        override fun stabilize(newValue: Vec1) = this to Vec1(x)
    }

    @Test
    fun snrStabilizerKeepsLittleOfALargeJumpAndMuchOfASmallOne() {
        val (first, small) = SNRStabilizer<Vec1>(0.9f, 0.1f).run(Vec1(0f), Vec1(0.01f))
        assertEquals(0f, first.x, 0f)
        assertTrue(small.x < 0.002f)
        val large = SNRStabilizer<Vec1>(0.9f, 0.1f).run(Vec1(0f), Vec1(1f))[1]
        assertEquals(1f, large.x, 1e-4f)
    }

    @Test
    fun aJumpOfOneSnrKeepsTheGivenRatioOfSmoothing() {
        // Starting at 0, the input 0.5 is expected to come out as 0.99 × 0.5 = 0.495. In the
        // per-component variant x matches that, while y, whose first parameter is 0, passes 0.5
        // through unchanged.
        assertEquals(0.99f * 0.5f, SNRStabilizer<Vec1>(1f, 0.5f, 0.01f).run(Vec1(0f), Vec1(0.5f))[1].x, 1e-5f)
        val perComponent = SNRStabilizerVec(Vec2(1f, 0f), Vec2(0.5f, 0.5f), 0.01f).run(Vec2.zero, Vec2(0.5f, 0.5f))[1]
        assertEquals(0.99f * 0.5f, perComponent.x, 1e-5f)
        assertEquals(0.5f, perComponent.y, 1e-6f)
        // the state advances only through the returned stabilizer
        val stabilizer = SNRStabilizer<Vec1>(0.9f, 0.1f)
        stabilizer.stabilize(Vec1(0f))
        assertEquals(0.01f, stabilizer.stabilize(Vec1(0.01f)).second.x, 0f)
    }

    @Test
    fun thresholdBlendsBelowAndAboveBySide() {
        // Constants of −1 and 1 show which side is used: far below gives −1, far above gives 1,
        // and exactly at 0.5 the expected 0 is their midpoint.
        val threshold = ThresholdStabilizer(constant(-1f), constant(1f), 0.5f)
        assertEquals(-1f, threshold.stabilize(Vec1(-20f)).second.x, 1e-6f)
        assertEquals(0f, threshold.stabilize(Vec1(0.5f)).second.x, 1e-6f)
        assertEquals(1f, threshold.stabilize(Vec1(20f)).second.x, 1e-6f)
    }

    @Test
    fun chainFeedsOnwardAndAverageTakesTheMean() {
        val chained = ChainedStabilizer(listOf(SNRStabilizer(0.9f, 0.1f), constant(3f), DummyStabilizer()))
        assertEquals(3f, chained.stabilize(Vec1(7f)).second.x, 0f)
        // The mean (3 + 7 + 2) / 3 = 4 shows that DummyStabilizer returns the input 7 unchanged.
        val averaged = AveragedStabilizer(listOf(constant(3f), DummyStabilizer(), constant(2f)))
        assertEquals(4f, averaged.stabilize(Vec1(7f)).second.x, 1e-6f)
        // successors carry the state of each member
        val values = ChainedStabilizer(listOf(SNRStabilizer<Vec1>(0.9f, 0.1f))).run(Vec1(0f), Vec1(0.01f))
        assertTrue(values[1].x < 0.002f)
    }

    @Test
    fun noiseDetectFollowsSteadyMotionAndHoldsFlipping() {
        val steady = NoiseDetectStabilizer<Vec1>(0.5f, 0.1f, 4).run(Vec1(0f), Vec1(1f), Vec1(2f), Vec1(3f), Vec1(4f))
        assertEquals(listOf(0f, 1f, 2f, 3f, 4f), steady.map { it.x })
        val flipping = NoiseDetectStabilizer<Vec1>(0.5f, 0.1f, 4).run(Vec1(0f), Vec1(1f), Vec1(0f), Vec1(1f), Vec1(0f), Vec1(1f))
        assertEquals(0f, flipping.last().x, 1e-3f)
    }
}
