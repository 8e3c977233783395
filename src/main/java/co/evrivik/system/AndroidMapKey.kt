/*
 * Map keys are the value's toString(); join appends other directly, with no separator.
 */
package co.evrivik.system

internal fun Any.mapKey(): String = toString()
internal fun String.join(other: String): String = "${this}$other"
