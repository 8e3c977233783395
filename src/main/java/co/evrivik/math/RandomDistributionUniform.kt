/*
 * Both invoke overloads return the identity transform, so any given centre is ignored.
 */
package co.evrivik.math

class RandomDistributionUniform: RandomDistributionFactory {
    override fun invoke(): RandomTransform {
        return RandomTransformIdentity()
    }

    override fun invoke(centre: Material1D): RandomTransform {
        return RandomTransformIdentity()
    }
}
