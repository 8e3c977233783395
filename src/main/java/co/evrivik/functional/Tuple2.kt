/*
 * Holds two values in order and spreads them into an array, a list, or a function of two
 * parameters.
 */
package co.evrivik.functional

import kotlin.reflect.KFunction

/**
 * Covariant in both types, so a Tuple2<Int, String> can stand in where a Tuple2<Any, Any> is
 * expected.
 */
data class Tuple2<out T0, out T1>(
    val _0: T0, val _1: T1
) : Tuple
{
    override fun toArray(): Array<Any?> = arrayOf<Any?>(_0, _1)
    override fun toList(): List<Any?> = listOf<Any?>(_0, _1)

    infix fun <R> applyTo(fn: (T0, T1) -> R): R = fn.invoke(_0, _1)

    // The reference must take exactly two parameters.
    @Suppress("UNCHECKED_CAST")
    infix fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0, T1) -> R).invoke(_0, _1)
}
