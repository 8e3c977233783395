/*
 * Holds eight typed values as a data-class tuple, returns them as an array or list in position
 * order, and passes them as the eight arguments of a function.
 */
package co.evrivik.functional

import kotlin.reflect.KFunction

data class Tuple8<out T0, out T1, out T2, out T3, out T4, out T5, out T6, out T7>(
    val _0: T0, val _1: T1, val _2: T2, val _3: T3, val _4: T4, val _5: T5, val _6: T6, val _7: T7
) : Tuple {
    override fun toArray(): Array<Any?> = arrayOf(_0, _1, _2, _3, _4, _5, _6, _7)
    override fun toList(): List<Any?> = listOf(_0, _1, _2, _3, _4, _5, _6, _7)

    fun <R> applyTo(fn: (T0, T1, T2, T3, T4, T5, T6, T7) -> R): R  = fn(_0, _1, _2, _3, _4, _5, _6, _7)
    /**
     * The reference is cast to an eight-argument function, so it must take exactly the eight
     * components in this order.
     */
    fun <R> applyTo(fn: KFunction<R>): R  = (fn as Function8<T0, T1, T2, T3, T4, T5, T6, T7, R>)(_0, _1, _2, _3, _4, _5, _6, _7)
}
