/*
 * Holds three values in order and spreads them into an array, a list, or a three-parameter
 * function or function reference.
 */
package co.evrivik.functional

import kotlin.reflect.KFunction

data class Tuple3<out T0, out T1, out T2>(
    val _0: T0, val _1: T1, val _2: T2
) : Tuple
{
    // Index i holds _i; each call builds a fresh array, so writing to it leaves the tuple
    // unchanged.
    override fun toArray(): Array<Any?> = arrayOf<Any?>(_0, _1, _2)
    override fun toList(): List<Any?> = listOf<Any?>(_0, _1, _2)

    infix fun <R> applyTo(fn: (T0, T1, T2) -> R): R = fn.invoke(_0, _1, _2)

    // The reference must take exactly three parameters.
    @Suppress("UNCHECKED_CAST")
    infix fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0, T1, T2) -> R).invoke(_0, _1, _2)
}
