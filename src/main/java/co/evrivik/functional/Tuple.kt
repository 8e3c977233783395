package co.evrivik.functional

/**
 * tryAll reads toList results by position, so elements must be listed in slot order _0, _1 and
 * onwards.
 */
interface Tuple {
    fun toArray(): Array<Any?>
    fun toList(): List<Any?>
}
