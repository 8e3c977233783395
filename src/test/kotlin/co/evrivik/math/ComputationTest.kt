/*
 * Tests ComputeExpression trees, where every node applies a scale and a bias to its own result and
 * then an optional min and max clamp. It also tests ComputationTree, which derives each node's
 * value from its parent's value and a shared context and caches what it computed. The four
 * trailing constructor arguments are scale, bias, min and max, as the worked values show.
 */
package co.evrivik.math

import co.evrivik.logging.LogLevel
import co.evrivik.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ComputationTest {
    /**
     * A constant with scale 1, bias 0 and no clamp.
     */
    private fun v(x: Float) = ComputeExpression.Value(x, 1f, 0f, null, null)

    @Test
    fun expressionScalesBiasesAndClamps() {
        val open = ComputeExpression.Variable("jawOpen", { 0f }, 2f, 0f, null, null)
        // The sum is clamped to [0, 1]. For example 0.1 × 2 + 0.5 = 0.7, 0.4 × 2 + 0.5 = 1.3
        // becomes 1, and −1 × 2 + 0.5 = −1.5 becomes 0.
        val expression = ComputeExpression.Sum(listOf(open, v(0.5f)), 1f, 0f, 0f, 1f)
        assertEquals(0.7f, expression.evaluate(mapOf("jawOpen" to 0.1f)), 1e-6f)
        assertEquals(1f, expression.evaluate(mapOf("jawOpen" to 0.4f)), 0f)
        assertEquals(0f, expression.evaluate(mapOf("jawOpen" to -1f)), 0f)
        // With the variable missing, its fallback gives 0, so only the constant 0.5 remains.
        assertEquals(0.5f, expression.evaluate(emptyMap()), 0f)
        // scale and bias come before the clamp: 2 * 3 + 1 = 7, clamped to 5
        assertEquals(5f, ComputeExpression.Value(2f, 3f, 1f, null, 5f).evaluate(emptyMap()), 0f)
        var calls = 0
        val fallback = ComputeExpression.Variable("x", { (++calls).toFloat() }, 1f, 0f, null, null)
        fallback.evaluate(emptyMap())
        // The fallback is called again on every evaluation, not remembered: the second call yields
        // 2.
        assertEquals(2f, fallback.evaluate(emptyMap()), 0f)
    }

    @Test
    fun operatorsCombineTheirOperands() {
        val all = listOf(v(2f), v(-3f), v(4f))
        val none = emptyMap<String, Float>()
        // 2 × −3 × 4 = −24.
        assertEquals(-24f, ComputeExpression.Product(all, 1f, 0f, null, null).evaluate(none), 0f)
        assertEquals(4f, ComputeExpression.Max(all, 1f, 0f, null, null).evaluate(none), 0f)
        assertEquals(-3f, ComputeExpression.Min(all, 1f, 0f, null, null).evaluate(none), 0f)
        // Max over no operands gives 0.
        assertEquals(0f, ComputeExpression.Max(emptyList(), 1f, 0f, null, null).evaluate(none), 0f)
        assertEquals(8f, ComputeExpression.Pow(v(2f), v(3f), 1f, 0f, null, null).evaluate(none), 1e-6f)
        assertEquals(3f, ComputeExpression.Abs(v(-3f), 1f, 0f, null, null).evaluate(none), 0f)
        val cond = ComputeExpression.Variable("c", { 0f }, 1f, 0f, null, null)
        val choice = ComputeExpression.If(cond, v(1f), v(2f), 1f, 0f, null, null)
        assertEquals(1f, choice.evaluate(mapOf("c" to 0.1f)), 0f)
        // A condition of 0.1 chooses the first branch and 0 chooses the second.
        assertEquals(2f, choice.evaluate(mapOf("c" to 0f)), 0f)
    }

    @Test
    fun treeComputesAChildFromItsParentOnce() {
        var runs = 0
        val nodes = listOf(
            ComputationTree.Node<String, Float, Float>("b", "a") { value, _ -> runs++; value * 2 },
            ComputationTree.Node<String, Float, Float>("a", "root") { value, context -> runs++; value + context },
        )
        // The root is "root" with value 1 and context 10, and the nodes may be listed child before
        // parent. So a = 1 + 10 = 11 and b = 11 × 2 = 22.
        val tree = ComputationTree("root", 1f, 10f, nodes)
        assertEquals(22f, tree.compute("b"))
        assertEquals(22f, tree.compute("b"))
        assertEquals(11f, tree.compute("a"))
        // Only two runs happen across the three computes, so both b and a are computed once and
        // then reused.
        assertEquals(2, runs)
        assertEquals(1f, tree.compute("root"))
        // An unknown id gives null rather than an error.
        assertNull(tree.compute("c"))
        // The new root value 2 and context 5 give a = 7 and b = 14, so nothing cached from the old
        // tree is used.
        assertEquals(14f, tree.updated(2f, 5f).compute("b"))
    }

    @Test
    fun treeLogsAMissingParentAndUsesTheRoot() {
        val errors = mutableListOf<String>()
        // Logger is global, so the listener is removed in finally even if an assertion fails.
        val listener: (LogLevel, String) -> Unit = { level, message -> if (level == LogLevel.Error) errors.add(message) }
        Logger.addLogListener(listener)
        try {
            val node = ComputationTree.Node<String, Float, Unit>("b", "nowhere") { value, _ -> value * 2 }
            // The result is the root value 1 itself, not 1 × 2, so the node's own function is not
            // applied when its parent is missing.
            assertEquals(1f, ComputationTree("root", 1f, Unit, listOf(node)).compute("b"))
            assertEquals(1, errors.count { "nowhere" in it })
        } finally {
            Logger.removeLogListener(listener)
        }
    }
}
