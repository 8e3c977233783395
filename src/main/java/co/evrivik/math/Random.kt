/*
 * Builds RandomValue instances through companion extensions in three families: normalized values
 * (min 0, max 1), zeroed values over -1..1, and intervals between given bounds. Each family has a
 * uniform form, a symmetric form shaped by kurtosis with rareShare defaulting to 0.1, and an
 * asymmetric form that also takes a mode. The create function picks one of these from whichever
 * optional arguments are present.
 */
package co.evrivik.math

fun RandomValue.Companion.normalized(seed: Long? = null): RandomValue.Normalized =
    RandomValue.Normalized(RandomDistributionUniform(), seed)

fun RandomValue.Companion.normalized(
    kurtosis: Float,
    rareShare: Float = 0.1f,
    seed: Long? = null
): RandomValue.Normalized =
    RandomValue.Normalized(RandomDistributionPoly(kurtosis, rareShare), seed)

/**
 * Mode goes straight to the factory, so it is read on the 0..1 scale.
 */
fun RandomValue.Companion.normalized(
    mode: Float,
    kurtosis: Float,
    rareShare: Float = 0.1f,
    modeIsMedian: Boolean = false,
    seed: Long? = null
): RandomValue.NormalizedAsymmetric =
    RandomValue.NormalizedAsymmetric(
        mode,
        RandomDistributionPoly(kurtosis, rareShare, modeIsMedian),
        seed
    )

fun RandomValue.Companion.zeroed(seed: Long? = null): RandomValue.Interval.Symmetric =
    RandomValue.Interval.Symmetric(-1f, 1f, RandomDistributionUniform(), seed)

fun RandomValue.Companion.zeroed(
    kurtosis: Float,
    rareShare: Float = 0.1f,
    seed: Long? = null
): RandomValue.Interval.Symmetric =
    RandomValue.Interval.Symmetric(-1f, 1f, RandomDistributionPoly(kurtosis, rareShare), seed)

/**
 * Mode is given on the -1..1 scale and Interval.Asymmetric rescales it, so mode 0.5 reaches the
 * distribution as 0.75.
 */
fun RandomValue.Companion.zeroed(
    mode: Float,
    kurtosis: Float,
    rareShare: Float = 0.1f,
    modeIsMedian: Boolean = false,
    seed: Long? = null
): RandomValue.Interval.Asymmetric =
    RandomValue.Interval.Asymmetric(
        -1f, 1f,
        mode,
        RandomDistributionPoly(kurtosis, rareShare, modeIsMedian),
        seed,
    )

fun RandomValue.Companion.interval(
    lowerBound: Float,
    upperBound: Float,
    seed: Long? = null
): RandomValue.Interval.Symmetric =
    RandomValue.Interval.Symmetric(lowerBound, upperBound, RandomDistributionUniform(), seed)

fun RandomValue.Companion.interval(
    lowerBound: Float,
    upperBound: Float,
    kurtosis: Float,
    rareShare: Float = 0.1f,
    seed: Long? = null
): RandomValue.Interval.Symmetric =
    RandomValue.Interval.Symmetric(
        lowerBound,
        upperBound,
        RandomDistributionPoly(kurtosis, rareShare),
        seed,
    )

fun RandomValue.Companion.interval(
    lowerBound: Float,
    upperBound: Float,
    mode: Float,
    kurtosis: Float,
    rareShare: Float = 0.1f,
    modeIsMedian: Boolean = false,
    seed: Long? = null
): RandomValue.Interval.Asymmetric =
    RandomValue.Interval.Asymmetric(
        lowerBound, upperBound,
        mode,
        RandomDistributionPoly(kurtosis, rareShare, modeIsMedian),
        seed,
    )

/**
 * Bounds are used only when both are set, and mode only alongside kurtosis. So lowerBound 0 with
 * kurtosis 1 and no upperBound yields normalized(1f, rareShare, seed), and a mode without kurtosis
 * is dropped.
 */
fun RandomValue.Companion.create(
    lowerBound: Float? = null,
    upperBound: Float? = null,
    mode: Float? = null,
    kurtosis: Float? = null,
    rareShare: Float = 0.1f,
    modeIsMedian: Boolean = false,
    seed: Long? = null,
): RandomValue = lowerBound?.let {
    // A null upperBound makes this whole block null, so control falls through to the normalized
    // branches below.
    upperBound?.let {
        kurtosis?.let {
            mode?.let {
                interval(
                    lowerBound,
                    upperBound,
                    mode,
                    kurtosis,
                    rareShare,
                    modeIsMedian,
                    seed
                )
            } ?: interval(
                lowerBound,
                upperBound,
                kurtosis,
                rareShare,
                seed
            )
        } ?: interval(lowerBound, upperBound, seed)
    }
} ?: kurtosis?.let {
    mode?.let {
        normalized(mode, kurtosis, rareShare, modeIsMedian, seed)
    } ?: normalized(kurtosis, rareShare, seed)
} ?: normalized(seed)
