/*
 * Formats unsigned bytes as hex and gives private bit rotations for 32- and 64-bit unsigned
 * values.
 */
package co.evrivik.crypto

/**
 * Each byte becomes two digits, so 10 becomes "0a".
 */
fun UByteArray.toHexString() =
    this.joinToString("") { it.toString(16).padStart(2, '0') }

private fun UInt.rotateRight(bitCount: Int) = shl(32 - bitCount) xor shr(bitCount)
private fun ULong.rotateRight(bitCount: Int) = shl(64 - bitCount) xor shr(bitCount)
private fun UInt.rotateLeft(n: Int) = shl(n) xor shr(32 - n)
private fun ULong.rotateLeft(n: Int) = shl(n) xor shr(64 - n)
