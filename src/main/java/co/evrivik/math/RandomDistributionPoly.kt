/*
 * Builds RandomTransformPoly transforms for the given kurtosis, centring them as a median or a
 * mode according to modeIsMedian. It then wraps them in RandomTransformWithRare unless rareShare
 * is negligible.
 */
package co.evrivik.math

class RandomDistributionPoly(val kurtosis: Float,
                             val rareShare: Float = 0.1f,
                             val modeIsMedian: Boolean = false): RandomDistributionFactory {

    private fun withRare(transform: RandomTransform): RandomTransform {
        // A share at or below 0.0001 counts as zero, so the wrapper is skipped.
        return if(rareShare > 0.0001f) RandomTransformWithRare(rareShare, transform)
        else transform
    }

    override fun invoke(): RandomTransform {
        return withRare(RandomTransformPoly(kurtosis))
    }

    override fun invoke(centre: Material1D): RandomTransform {
        return if(modeIsMedian) withRare(RandomTransformAsymmetric.Median(centre, RandomTransformPoly(kurtosis)))
               else withRare(RandomTransformAsymmetric.Mode(centre, RandomTransformPoly(kurtosis)))
    }
}
