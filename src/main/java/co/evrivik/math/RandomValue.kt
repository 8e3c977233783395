/*
 * Wraps a random source and a transform built once from a distribution factory, giving one shaped
 * sample per call. Normalized variants return the transformed draw directly, while Interval
 * variants scale it into lowerBound..upperBound. Asymmetric variants pass their centre to the
 * factory, and Interval.Asymmetric first maps that centre onto the unit scale.
 */
package co.evrivik.math

import kotlin.random.Random

sealed class RandomValue(
    val distribution: RandomDistributionFactory,
    seed: Long?,
    private val randomTransform: RandomTransform,
) {
    /**
     * A given seed yields a private, reproducible generator, while null falls back to the shared
     * default Random.
     */
    private val random = seed?.let(::Random) ?: Random

    open val min = 0f
    open val max = 1f

    open val range = max

    open operator fun invoke(): Float = randomTransform(random.nextNum())

    class Normalized internal constructor(
        distribution: RandomDistributionFactory,
        seed: Long? = null,
    ) : RandomValue(
        distribution,
        seed,
        distribution.invoke()
    )

    class NormalizedAsymmetric internal constructor(
        val centre: Float,
        distribution: RandomDistributionFactory,
        seed: Long? = null,
    ) : RandomValue(
        distribution,
        seed,
        distribution.invoke(centre)
    )

    sealed class Interval(
        val lowerBound: Float,
        val upperBound: Float,
        distribution: RandomDistributionFactory,
        seed: Long?,
        randomTransform: RandomTransform,
    ) : RandomValue(
        distribution,
        seed,
        randomTransform,
    ) {
        override val range = upperBound - lowerBound

        override val min get() = lowerBound
        override val max get() = upperBound

        // Bounds -1 and 1 with a transformed draw of 0.75 give -1 + 0.75 * 2 = 0.5.
        override fun invoke(): Float = lowerBound + super.invoke() * range

        class Symmetric internal constructor(
            lowerBound: Float,
            upperBound: Float,
            distribution: RandomDistributionFactory,
            seed: Long? = null,
        ) : Interval(
            lowerBound,
            upperBound,
            distribution,
            seed,
            distribution.invoke(),
        )

        class Asymmetric internal constructor(
            lowerBound: Float,
            upperBound: Float,
            val centre: Float,
            distribution: RandomDistributionFactory,
            seed: Long? = null,
        ) : Interval(
            lowerBound,
            upperBound,
            distribution,
            seed,
            distribution.invoke((centre - lowerBound) / (upperBound - lowerBound)),
        )
    }

    companion object
}
