/*
 * Holds seven values in order and spreads them into an array, a list, or a seven-parameter
 * function.
 */
package co.evrivik.functional

import kotlin.reflect.KFunction

/**
 * Covariant in all seven types; as a data class, it equals another Tuple7 only when all seven
 * fields are equal.
 */
data class Tuple7<out T0, out T1, out T2, out T3, out T4, out T5, out T6>(
    val _0: T0, val _1: T1, val _2: T2, val _3: T3, val _4: T4, val _5: T5, val _6: T6
) : Tuple
{
    override fun toArray(): Array<Any?> = arrayOf<Any?>(_0, _1, _2, _3, _4, _5, _6)
    override fun toList(): List<Any?> = listOf<Any?>(_0, _1, _2, _3, _4, _5, _6)

    infix fun <R> applyTo(fn: (T0, T1, T2, T3, T4, T5, T6) -> R): R = fn.invoke(_0, _1, _2, _3, _4, _5, _6)

    // The reference must take exactly seven parameters.
    @Suppress("UNCHECKED_CAST")
    infix fun <R> applyTo(fn: KFunction<R>): R =
        (fn as (T0, T1, T2, T3, T4, T5, T6) -> R).invoke(_0, _1, _2, _3, _4, _5, _6)
}
