/*
 * Evaluates a tree of float expressions against a map of named variables. Each subclass computes a
 * raw value, recursively evaluating its child expressions with the same map. It then passes that
 * value through finish, using the scale, bias and optional bounds given to its constructor. Value
 * does this once at construction, and the others repeat it on every evaluate call.
 */
package co.evrivik.math

import kotlin.math.abs
import kotlin.math.pow

abstract class ComputeExpression(
    private val scale: Float,
    private val bias: Float,
    private val min: Float?,
    private val max: Float?
) {
    /** Applies scale and bias, then clamps the result to the optional [min] and [max]. */
    protected fun finish(x: Float): Float {
        // For example, with scale 2, bias 1 and max 5, an input of 3 becomes 7 and is then clamped
        // to 5.
        var y = x * scale + bias
        // Copying the nullable property into a local lets the compiler smart-cast it for the
        // comparison.
        val min = min
        if (min != null && y < min) y = min
        val max = max
        // Max is applied after min, so if min exceeds max the result always ends at max.
        if (max != null && y > max) y = max
        return y
    }

    abstract fun evaluate(variables: Map<String, Float>): Float

    class Variable internal constructor(
        private val name: String,
        private val default: () -> Float,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * A name missing from the map falls back to default, which is invoked again on each
         * evaluation.
         */
        override fun evaluate(variables: Map<String, Float>) = finish(variables[name] ?: default())
    }

    class Value internal constructor(
        value: Float,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * The result is fixed at construction, so evaluate ignores the variable map.
         */
        private val result = finish(value)
        override fun evaluate(variables: Map<String, Float>) = result
    }

    class Sum internal constructor(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * An empty operand list sums to 0 before scaling.
         */
        override fun evaluate(variables: Map<String, Float>) =
            finish(operands.map { it.evaluate(variables) }.sum())
    }

    class Product internal constructor(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * Starting the fold at 1 makes an empty operand list produce 1 before scaling.
         */
        override fun evaluate(variables: Map<String, Float>) =
            finish(operands.fold(1f) { acc, op -> acc * op.evaluate(variables) })
    }

    class Max internal constructor(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * With no operands the raw value falls back to 0.
         */
        override fun evaluate(variables: Map<String, Float>) =
            finish(operands.map { it.evaluate(variables) }.maxOrNull() ?: 0f)
    }

    class Min internal constructor(
        private val operands: List<ComputeExpression>,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        override fun evaluate(variables: Map<String, Float>) =
            finish(operands.map { it.evaluate(variables) }.minOrNull() ?: 0f)
    }

    class If internal constructor(
        private val condition: ComputeExpression,
        private val trueExpression: ComputeExpression,
        private val falseExpression: ComputeExpression,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * Only a strictly positive condition picks the true branch, so zero and NaN pick the false
         * one, and only the chosen branch is evaluated.
         */
        override fun evaluate(variables: Map<String, Float>) =
            finish(
                if (condition.evaluate(variables) > 0f
                ) trueExpression.evaluate(variables) else falseExpression.evaluate(variables)
            )
    }

    class Pow internal constructor(
        private val base: ComputeExpression,
        private val exponent: ComputeExpression,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        /**
         * The power is taken in Double and narrowed back to Float, so a negative base with a
         * fractional exponent gives NaN.
         */
        override fun evaluate(variables: Map<String, Float>) = finish(
            base.evaluate(variables).toDouble().pow(exponent.evaluate(variables).toDouble())
                .toFloat()
        )
    }

    class Abs internal constructor(
        private val x: ComputeExpression,
        scale: Float,
        bias: Float,
        min: Float?,
        max: Float?
    ) : ComputeExpression(scale, bias, min, max) {
        override fun evaluate(variables: Map<String, Float>) = finish(abs(x.evaluate(variables)))
    }
}
