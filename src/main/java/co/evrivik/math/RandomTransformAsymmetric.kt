/*
 * Skews a transform on the unit interval so that the point where the other transform's output
 * crosses 0.5 lands on mode. The two halves are stretched to different widths.
 */
package co.evrivik.math

sealed class RandomTransformAsymmetric(
    val mode: Float,
    val otherDistribution: RandomTransform
) : RandomTransform {

    abstract override operator fun invoke(x: Float): Float

    open class Median(
        mode: Float,
        otherDistribution: RandomTransform,
    ) : RandomTransformAsymmetric(mode, otherDistribution) {
        override operator fun invoke(x: Float): Float {
            val distributed = otherDistribution(x)
            // With mode 0.25, a distributed value of 0.5 yields 0.25, and 1 yields 1.
            return if (distributed >= 0.5f) {
                1f - 2f * (1f - distributed) * (1f - mode)
            } else {
                distributed * mode * 2f
            }
        }
    }

    internal class Mode(
        mode: Float,
        otherDistribution: RandomTransform,
    ) : Median(mode, otherDistribution) {
        /**
         * Inverts that piecewise map on the input, so x equal to mode reaches the other transform
         * as 0.5.
         */
        override operator fun invoke(x: Float): Float =
            if (x > mode) {
                super.invoke(1f - (1f - x) / 2f / (1f - mode))
            } else {
                super.invoke(x / 2f / mode)
            }
    }
}
