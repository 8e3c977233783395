/*
 * Tests seeded random value generators: repeatability by seed, staying within bounds, how a mode
 * or median splits the draws, and how kurtosis and a rare share shape them. share measures a
 * property as the fraction of draws that pass it.
 */
package co.evrivik.math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class RandomValueTest {
    /**
     * Draws n values by invoking the generator, 20000 by default, and returns the fraction that
     * pass test.
     */
    private fun RandomValue.share(n: Int = 20000, test: (Float) -> Boolean) = (1..n).count { test(this()) } / n.toFloat()

    @Test
    fun seededValueRepeatsWithinItsBounds() {
        val a = RandomValue.interval(10f, 20f, seed = 42L)
        val b = RandomValue.interval(10f, 20f, seed = 42L)
        val draws = List(100) { a() }
        assertEquals(draws, List(100) { b() })
        assertTrue(draws.all { it in 10f..20f })
        // A different seed gives a different sequence.
        assertNotEquals(draws, List(100) { RandomValue.interval(10f, 20f, seed = 43L)() })
        // range is max − min: 20 − 10.
        assertEquals(10f, a.range, 0f)
    }

    @Test
    fun modeSplitsTheDrawsAtItsPositionAndMedianInHalf() {
        val mode = RandomValue.create(0f, 10f, mode = 2f, kurtosis = 1f, seed = 1L)
        assertTrue(mode is RandomValue.Interval.Asymmetric)
        // With the mode at 2 in [0, 10], about a fifth of the draws fall below it, in proportion
        // to its position.
        assertEquals(0.2f, mode.share { it < 2f }, 0.02f)
        val median = RandomValue.interval(0f, 10f, 2f, 1f, rareShare = 0f, modeIsMedian = true, seed = 2L)
        // With modeIsMedian, the same position instead splits the draws in half.
        assertEquals(0.5f, median.share { it < 2f }, 0.02f)
        val normalized = RandomValue.normalized(0.2f, 1f, rareShare = 0f, modeIsMedian = true, seed = 3L)
        assertEquals(0.5f, normalized.share { it < 0.2f }, 0.02f)
    }

    @Test
    fun kurtosisGathersDrawsAroundTheCentreAndRareOnesSpread() {
        val uniform = RandomValue.zeroed(seed = 4L)
        // The defaults are uniform on [−1, 1]: half within 0.5 and none outside.
        assertEquals(0.5f, uniform.share { abs(it) < 0.5f }, 0.02f)
        assertTrue(uniform.share { it < -1f || it > 1f } == 0f)
        val peaked = RandomValue.zeroed(3f, rareShare = 0f, seed = 5L)
        assertEquals(0.889f, peaked.share { abs(it) < 0.5f }, 0.02f)
        // Higher kurtosis gathers draws near 0 but stays symmetric.
        assertEquals(0.5f, peaked.share { it < 0f }, 0.02f)
        // a tenth of the draws are uniform rare ones
        val rare = RandomValue.zeroed(3f, rareShare = 0.1f, seed = 6L)
        // The mixture's share is weighted: 0.1 × 0.5 + 0.9 × 0.889 ≈ 0.85.
        assertEquals(0.1f * 0.5f + 0.9f * 0.889f, rare.share { abs(it) < 0.5f }, 0.02f)
        // These check the transform directly, without sampling, from fixed inputs to exact
        // outputs.
        assertEquals(0.55f, RandomTransformWithRare(0.1f, RandomTransformPoly(0f))(0.595f), 1e-5f)
        assertEquals(0.5f, RandomTransformWithRare(0.1f, RandomTransformPoly(5f))(0.05f), 1e-6f)
    }
}
