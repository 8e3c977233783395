/*
 * Holds one value as a Tuple, giving it out as an array or list, or passing it to a function.
 */
package co.evrivik.functional

import kotlin.reflect.KFunction

data class Tuple1<out T0>(val _0: T0) : Tuple {
    override fun toArray(): Array<Any?> {
        return arrayOf(_0)
    }

    override fun toList(): List<Any?> {
        return listOf(_0)
    }

    fun <R> applyTo(fn: (T0) -> R): R {
        return fn(_0)
    }

    fun <R> applyTo(fn: KFunction<R>): R {
        return (fn as (T0) -> R)(_0)
    }
}
