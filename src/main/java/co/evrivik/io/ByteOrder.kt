/*
 * Byte orders a caller may request; ByteBuffer.order accepts only LITTLE_ENDIAN.
 */
package co.evrivik.io

enum class ByteOrder {
    LITTLE_ENDIAN,
    BIG_ENDIAN
}
