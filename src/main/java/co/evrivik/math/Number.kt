/*
 * Aliases the numeric type to Float and converts other numeric inputs into it.
 */
package co.evrivik.math

import kotlin.random.Random

typealias Num = Float
typealias NumArray = FloatArray

fun numArrayOf(vararg v: Double): NumArray = FloatArray(v.size) { index -> v[index].n };
fun numArrayOf(vararg v: Float): NumArray = floatArrayOf(*v);
fun numArrayOf(vararg v: Int): NumArray = FloatArray(v.size) { index -> v[index].n };

/**
 * The unused dummy parameters give these two overloads different JVM signatures, since both List
 * receivers erase to the same type.
 */
fun List<Num>.toNumArray(dummy: Float? = null): NumArray = this.toFloatArray();
fun List<Double>.toNumArray(dummy: Double? = null): NumArray = this.map { it.toFloat() }.toFloatArray();

fun Random.nextNum() = nextFloat();

/**
 * Renamed because it would otherwise clash on the JVM with the vararg Float numArrayOf.
 */
@JvmName("floatArrayToNumArray")
fun FloatArray.numArrayOf(): NumArray = this

inline val NumArray.floatArray: FloatArray get() = this;

inline val Double.n: Num get() = this.toFloat();
inline val Float.n: Num get() = this
inline val Int.n: Num get() = this.toFloat();
