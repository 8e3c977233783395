/*
 * Inputs below a positive rareShare are stretched over 0..1. All other inputs are rescaled to 0..1
 * and passed on.
 */
package co.evrivik.math

class RandomTransformWithRare(
    val rareShare: Float,
    val otherDistribution: RandomTransform,
) : RandomTransform {
    override fun invoke(x: Float): Float = rareShare.takeIf { it > 0f }
        ?.takeIf { x < it }
        ?.let { x / it }
        ?: otherDistribution((x - rareShare) / (1 - rareShare))
}
