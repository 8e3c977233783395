/*
 * Passes each sample through unchanged, for callers that need a no-op transform.
 */
package co.evrivik.math

internal class RandomTransformIdentity : RandomTransform {
    override fun invoke(x: Float): Float = x
}
