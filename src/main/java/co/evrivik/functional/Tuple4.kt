/*
 * Holds four values in order and hands them to an array, a list, or a four-parameter function,
 * keeping _0 first.
 */
package co.evrivik.functional

import kotlin.reflect.KFunction

data class Tuple4<out T0, out T1, out T2, out T3>(
    val _0: T0, val _1: T1, val _2: T2, val _3: T3
) : Tuple
{
    override fun toArray(): Array<Any?> = arrayOf<Any?>(_0, _1, _2, _3)
    // The result is typed List<Any?>, so the element types are lost and callers must cast elements
    // back.
    override fun toList(): List<Any?> = listOf<Any?>(_0, _1, _2, _3)

    infix fun <R> applyTo(fn: (T0, T1, T2, T3) -> R): R = fn.invoke(_0, _1, _2, _3)

    // The reference must take exactly four parameters.
    @Suppress("UNCHECKED_CAST")
    infix fun <R> applyTo(fn: KFunction<R>): R = (fn as (T0, T1, T2, T3) -> R).invoke(_0, _1, _2, _3)
}
