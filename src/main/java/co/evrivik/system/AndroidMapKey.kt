package co.evrivik.system

/**
 * Keys come from toString, so objects with equal strings share a key.
 */
internal actual fun Any.mapKey(): String = toString()
internal actual fun String.join(other: String): String = "${this}$other"
