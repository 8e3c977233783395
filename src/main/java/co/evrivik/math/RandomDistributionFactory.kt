/*
 * Makes random transforms, either plain or around a centre; because the interface is sealed, its
 * implementations stay in this package.
 */
package co.evrivik.math

typealias Probability = Float
typealias Material1D = Float

sealed interface RandomDistributionFactory {
    operator fun invoke(): RandomTransform
    operator fun invoke(centre: Material1D): RandomTransform
}
