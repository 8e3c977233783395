/*
 * Holds five values in order and passes them into an array, a list, or a five-parameter function
 * in a single call.
 */
package co.evrivik.functional

import kotlin.reflect.KFunction

/**
 * As a data class it supports destructuring, as in val (a, b, c, d, e) = tuple, and its equality
 * compares all five fields.
 */
data class Tuple5<out T0, out T1, out T2, out T3, out T4>(
    val _0: T0, val _1: T1, val _2: T2, val _3: T3, val _4: T4
) : Tuple
{
    override fun toArray(): Array<Any?> = arrayOf<Any?>(_0, _1, _2, _3, _4)
    override fun toList(): List<Any?> = listOf<Any?>(_0, _1, _2, _3, _4)

    infix fun <R> applyTo(fn: (T0, T1, T2, T3, T4) -> R): R = fn.invoke(_0, _1, _2, _3, _4)

    // The reference must take exactly five parameters.
    @Suppress("UNCHECKED_CAST")
    infix fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0, T1, T2, T3, T4) -> R).invoke(_0, _1, _2, _3, _4)
}
