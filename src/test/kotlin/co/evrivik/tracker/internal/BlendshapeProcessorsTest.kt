/*
 * Checks the blendshape processors, each of which turns one frame's name-to-weight map into a pair
 * of the processor for the next frame and the changed map. Smoothing history travels only in that
 * returned processor, so tests thread it on when they need state. Expected weights are worked out
 * by hand from the inputs.
 */
package co.evrivik.tracker.internal

import co.evrivik.blendshapes.ExpressionBlendshapes
import co.evrivik.math.DummyStabilizer
import co.evrivik.math.SNRStabilizer
import co.evrivik.math.SNRStabilizerVec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BlendshapeProcessorsTest {
    /**
     * Drops the next processor, so each call on the same receiver starts without history.
     */
    private fun BlendshapeProcessor.out(vararg pairs: Pair<String, Float>) = process(mapOf(*pairs)).second

    @Test
    fun chainRunsEachStepOnThePreviousOutputAndKeepsState() {
        val chain = BPChain(listOf(
            BPStabilize(DummyStabilizer(), mapOf("jawOpen" to SNRStabilizer(0.9f, 1f))),
            BPDisable(listOf("tongueOut")),
            BPSymmetriseMax(listOf("eyeBlink_L" to "eyeBlink_R")),
        ))
        val (next, first) = chain.process(mapOf("jawOpen" to 0f, "tongueOut" to 1f, "eyeBlink_L" to 0.5f, "eyeBlink_R" to 0.1f))
        assertEquals(0f, first["tongueOut"])
        // 0.5 and 0.1 are expected to meet at about their mean 0.3, within 0.002, on both sides.
        assertEquals(0.3f, first["eyeBlink_L"]!!, 0.002f)
        assertEquals(0.3f, first["eyeBlink_R"]!!, 0.002f)
        // the returned chain smooths the next frame, a new one does not
        assertTrue(next.out("jawOpen" to 0.1f)["jawOpen"]!! < 0.05f)
        assertEquals(0.1f, chain.out("jawOpen" to 0.1f)["jawOpen"]!!, 1e-6f)
    }

    @Test
    fun stabilizeRunsTheSetThroughItsDefaultAndNamedOnesByThemselves() {
        val set = ExpressionBlendshapes(emptyMap(), 0.9f)
        val stabilize = BPStabilize(SNRStabilizerVec(set, ExpressionBlendshapes(emptyMap(), 1f)), mapOf("jawOpen" to DummyStabilizer()))
        val (next, first) = stabilize.process(mapOf("cheekPuff" to 0f, "jawOpen" to 0f))
        // browDown_L was never in the input yet comes out as 0, so the vector stabilizer emits its
        // whole expression set.
        assertEquals(0f, first["browDown_L"])
        val second = next.out("cheekPuff" to 0.1f, "jawOpen" to 0.1f)
        // cheekPuff lags through the vector stabilizer, while jawOpen, given its own
        // DummyStabilizer, comes out exactly 0.1.
        assertTrue(second["cheekPuff"]!! < 0.05f)
        assertEquals(0.1f, second["jawOpen"]!!, 0f)
    }

    @Test
    fun sCurveClampsAndBendsBelowAndAboveTheCentre() {
        // Inputs outside 0 to 1 clamp to the ends, and with the last two arguments at 1 the curve
        // leaves 0.3 unchanged.
        assertEquals(0f, sCurve(-1f, 5f, 2f, 2f), 0f)
        assertEquals(1f, sCurve(2f, 5f, 2f, 2f), 0f)
        assertEquals(0.3f, sCurve(0.3f, 5f, 1f, 1f), 1e-6f)
        // With 2 and 2 the results fit 0.2² = 0.04 below the centre and 1 − 0.2² = 0.96 above it.
        assertEquals(0.04f, sCurve(0.2f, 50f, 2f, 2f), 1e-4f)
        assertEquals(0.96f, sCurve(0.8f, 50f, 2f, 2f), 1e-4f)
        // Each name maps to its sCurve arguments. b's fourth value brings 0.8 to about 0.64
        // instead of 0.96. c comes out 0 though absent from the input, and d, having no entry,
        // passes through.
        val amplified = BPAmplify(mapOf("a" to listOf(50f, 2f, 2f), "b" to listOf(50f, 2f, 2f, 0.9f), "c" to listOf(50f, 2f, 2f)))
            .out("a" to 0.8f, "b" to 0.8f, "d" to 0.7f)
        assertEquals(0.96f, amplified["a"]!!, 1e-4f)
        assertEquals(0.64f, amplified["b"]!!, 0.005f)
        assertEquals(0f, amplified["c"])
        assertEquals(0.7f, amplified["d"])
    }

    @Test
    fun conflictingPairsAreDampened() {
        // Both weights of a conflicting pair are cut: 0.8 to 0.4 and 0.5 to 0.1.
        val both = BPFixConflictingDampeningBoth(listOf("a" to "b")).out("a" to 0.8f, "b" to 0.5f)
        assertEquals(0.4f, both["a"]!!, 1e-6f)
        assertEquals(0.1f, both["b"]!!, 1e-6f)
        // The first name stays as it is, and each other weight fits w × (1 − first × factor): b is
        // 0.6 × (1 − 0.5) = 0.3 and c is 1 × (1 − 0.25) = 0.75.
        val first = BPFixConflictingPreferringFirst(listOf(Triple("a", "b", 1f), Triple("a", "c", 0.5f)))
            .out("a" to 0.5f, "b" to 0.6f, "c" to 1f)
        assertEquals(0.5f, first["a"])
        assertEquals(0.3f, first["b"]!!, 1e-6f)
        assertEquals(0.75f, first["c"]!!, 1e-6f)
    }

    @Test
    fun symmetrisersAverageNearPairsAndKeepDistinctOnes() {
        val pair = listOf("l" to "r")
        val diff = BPSymmetriseDiff(pair)
        assertEquals(0.5f, diff.out("l" to 0.6f, "r" to 0.4f)["l"]!!, 1e-4f)
        assertEquals(0f, diff.out("l" to 1f, "r" to 0f)["r"]!!, 0f)
        // A missing r counts as 0, and 0.1 and 0 are averaged to 0.05, while 1 and 0 above stay
        // apart.
        assertEquals(0.05f, diff.out("l" to 0.1f)["r"]!!, 1e-6f)
        val max = BPSymmetriseMax(pair)
        assertEquals(0.2f, max.out("l" to 1f, "r" to 0.2f)["r"]!!, 1e-6f)
        val norm = BPSymmetriseNormDiff(pair)
        // 0.02 and 0.01 are averaged to 0.015 though one is twice the other, while 0.5 and 0 stay
        // apart.
        assertEquals(0.015f, norm.out("l" to 0.02f, "r" to 0.01f)["r"]!!, 1e-4f)
        assertEquals(0f, norm.out("l" to 0.5f, "r" to 0f)["r"]!!, 0f)
    }
}
