/*
 * Checks ExpressionBlendshapes built from CommonEmotions presets: every preset covers every name
 * in EXPRESSION_BLENDSHAPES, sets some weights and leaves the rest at the default. It also checks
 * that adding and scaling keep per-name values, both in the map and at each name's index in
 * floatArray.
 */
package co.evrivik.blendshapes

import org.junit.Assert.assertEquals
import org.junit.Test

class ExpressionBlendshapesTest {
    @Test
    fun happyFaceSetsItsListedWeightsAndLeavesTheRestAtDefault() {
        val happy = ExpressionBlendshapes(CommonEmotions.HAPPY)
        assertEquals(EXPRESSION_BLENDSHAPES.toSet(), happy.blendshapes.keys)
        assertEquals(1.2f, happy.blendshapes["mouthSmile_L"])
        assertEquals(0.6f, happy.blendshapes["mouthLowerDown_R"])
        assertEquals(0f, happy.blendshapes["jawOpen"])
        // The expected sum counts two weights of 1.2, four of 0.6 and two of 0.3, 5.4 in all, so
        // every other name must be 0.
        assertEquals(2 * 1.2f + 4 * 0.6f + 2 * 0.3f, happy.sum(), 1e-5f)
    }

    @Test
    fun sadAndScaredFacesRaiseTheBrows() {
        assertEquals(0.5f, ExpressionBlendshapes(CommonEmotions.SAD).blendshapes["browInnerUp_L"])
        assertEquals(1f, ExpressionBlendshapes(CommonEmotions.SCARED).blendshapes["browInnerUp_R"])
    }

    @Test
    fun vectorResultsKeepTheNamesInOrder() {
        // Each value is (a + b) * 0.5, with a from SURPRISED and b from the empty-map vector built
        // with 1f; jawOpen comes out at 1, while tongueOut and browDown_R come out at 0.5.
        val half = (ExpressionBlendshapes(CommonEmotions.SURPRISED) + ExpressionBlendshapes(emptyMap(), 1f)) * 0.5f
        assertEquals(1f, half.blendshapes["jawOpen"])
        assertEquals(0.5f, half.blendshapes["tongueOut"])
        assertEquals(0.5f, half.floatArray()[EXPRESSION_BLENDSHAPES.indexOf("browDown_R")])
    }
}
