/*
 * Emulates a little-endian byte buffer over a SlicedByteArray, with a read/write cursor (position)
 * and a limit. Absolute accessors take an index and leave position alone. Relative accessors work
 * at position and then advance it by the value's width. Multi-byte values are built or split one
 * byte at a time, lowest byte first, and floats and doubles go through the int and long paths as
 * raw IEEE bit patterns. duplicate and slice create new cursors over the same storage, so a write
 * through one is seen by the others.
 */
package co.evrivik.io

class ByteBuffer private constructor(
        val slicedBytearray: SlicedByteArray,
        private var position: Int,
        private var limit: Int) {
    companion object {
        fun allocate(capacity: Int): ByteBuffer {
            return ByteBuffer(capacity)
        }
        fun wrap(buffer: ByteArray): ByteBuffer {
            return ByteBuffer(buffer)
        }
        fun wrap(buffer: ByteArray, start: Int, length: Int): ByteBuffer {
            return ByteBuffer(buffer, start, length)
        }
    }

    /**
     * Both secondary constructors start at position 0 with the limit equal to the wrapped length.
     */
    constructor(length: Int): this(SlicedByteArray(ByteArray(length)), 0, length)
    constructor(array: ByteArray, start: Int = 0, length: Int = array.size):
            this(SlicedByteArray(array, start, length), 0, length)

    operator fun get(index: Int): Byte {
        return slicedBytearray[index]
    }

    fun get(): Byte {
        return slicedBytearray[position++]
    }

    fun nextFloat(): Float {
        // Only the three lower bytes are masked with 0xff, because a negative byte sign-extends
        // when it becomes an Int. The top byte needs no mask, since shl 24 pushes its extra bits
        // out.
        val i = ((slicedBytearray[position + 3].toInt() shl 24)
                or (slicedBytearray[position + 2].toInt().and(0xff) shl 16)
                or (slicedBytearray[position + 1].toInt().and(0xff) shl 8)
                or (slicedBytearray[position].toInt().and(0xff)))
        position += 4
        return kotlin.Float.fromBits(i)
    }

    fun nextShort(): Short {
        var tmp: Int
        // The high byte is left unmasked because toShort keeps only the low 16 bits, so its
        // sign-extended bits are dropped.
        tmp = slicedBytearray[position + 1].toInt() shl 8
        tmp = tmp or slicedBytearray[position].toInt().and(0xff)
        position += 2
        return tmp.toShort()
    }

    fun get(dst: ByteArray, offset: Int, length: Int): ByteBuffer {
        for (i in 0 until length) {
            // This goes through get(), so position advances by length while dst fills from offset.
            dst[i + offset] = get()
        }
        return this
    }

    fun get(dst: ByteArray): ByteBuffer {
        return get(dst, 0, dst.size)
    }

    fun getUByte(index: Int): UByte {
        return slicedBytearray[index].toUByte()
    }

    operator fun set(index: Int, value: Byte): ByteBuffer {
        slicedBytearray[index] = value
        return this
    }

    fun getShort(index: Int): Short {
        var tmp: Int = slicedBytearray[index + 1].toInt() shl 8
        tmp = tmp or slicedBytearray[index].toInt().and(0xff)
        return tmp.toShort()
    }

    fun getUShort(index: Int): UShort {
        var tmp: Int  = slicedBytearray[index + 1].toInt() shl 8
        tmp = tmp or slicedBytearray[index].toInt().and(0xff)
        // Converting through Short keeps the same bits: bytes FF FF give -1, which becomes 65535.
        return tmp.toShort().toUShort()
    }

    fun getInt(index: Int): Int {
        // For bytes 04 03 02 01 at index, the result is 0x01020304.
        var ret: Int = slicedBytearray[index+3].toInt() shl 24
        ret = ret or (slicedBytearray[index+2].toInt().and(0xff) shl 16)
        ret = ret or (slicedBytearray[index+1].toInt().and(0xff) shl 8)
        ret = ret or slicedBytearray[index].toInt().and(0xff)
        return ret
    }

    fun getLong(index: Int): Long {
        var long: Long = slicedBytearray[index].toLong().and(0xff)
        long = long or (slicedBytearray[index+1].toLong().and(0xff) shl 8)
        long = long or (slicedBytearray[index+2].toLong().and(0xff) shl 16)
        long = long or (slicedBytearray[index+3].toLong().and(0xff) shl 24)
        long = long or (slicedBytearray[index+4].toLong().and(0xff) shl 32)
        long = long or (slicedBytearray[index+5].toLong().and(0xff) shl 40)
        long = long or (slicedBytearray[index+6].toLong().and(0xff) shl 48)
        // The last byte is unmasked, because shl 56 discards its sign-extended bits.
        long = long or (slicedBytearray[index+7].toLong() shl 56)
        return long
    }

    fun getFloat(index: Int): Float {
        var ret  = slicedBytearray[index + 3].toInt() shl 24
        ret  = ret  or (slicedBytearray[index + 2].toInt().and(0xff) shl 16)
        ret  = ret  or (slicedBytearray[index + 1].toInt().and(0xff) shl 8)
        ret  = ret  or slicedBytearray[index].toInt().and(0xff)
        return Float.fromBits(ret)
    }

    fun getDouble(index: Int): Double {
        return Double.fromBits(getLong(index))
    }

    fun putShort(index: Int, value: Short) {
        slicedBytearray[index] = value.toInt().and(0xff).toByte()
        // shr is arithmetic, but masking with 0xff keeps only the wanted byte. For example, 0x1234
        // writes 34 then 12.
        slicedBytearray[index + 1] = value.toInt().shr(8).and(0xff).toByte()
    }

    fun putInt(index: Int, value: Int) {
        slicedBytearray[index] = value .and( 0xff).toByte()
        slicedBytearray[index + 1] = value.shr(8).and( 0xff).toByte()
        slicedBytearray[index + 2] = value.shr(16).and( 0xff).toByte()
        slicedBytearray[index + 3] = value.shr(24).and( 0xff).toByte()
    }

    fun putLong(index: Int, value: Long) {
        // The low 32 bits go to index and the high 32 bits to index + 4, which gives the same
        // little-endian layout as getLong.
        putInt(index, value.toInt())
        putInt(index + 4, value.shr(32).toInt())
    }

    fun putFloat(index: Int, value: Float) {
        putInt(index, value.toRawBits())
    }

    fun putDouble(index: Int, value: Double) {
        putLong(index, value.toRawBits())
    }

    fun put(index: Int, value: Byte): ByteBuffer {
        return this.set(index, value)
    }

    fun put(value: Byte): ByteBuffer {
        return this.set(position++, value)
    }

    fun putShort(value: Short): ByteBuffer {
        putShort(position, value)
        position += 2
        return this
    }

    fun putInt(value: Int): ByteBuffer {
        putInt(position, value)
        position += 4
        return this
    }

    fun putLong(value: Long): ByteBuffer {
        putLong(position, value)
        position += 8
        return this
    }

    fun putFloat(value: Float): ByteBuffer {
        putFloat(position, value)
        position += 4
        return this
    }

    fun putDouble(value: Double): ByteBuffer {
        putDouble(position, value)
        position += 8
        return this
    }

    fun put(index: Int, array: ByteArray, start: Int, length: Int): ByteBuffer {
        for (i in 0 until length) {
            slicedBytearray[index + i] = array[start + i]
        }
        return this
    }

    fun put(array: ByteArray, start: Int, length: Int): ByteBuffer {
        // The copy is written at the current position first, and only then does position move past
        // the copied bytes.
        put(position, array, start, length)
        position += length
        return this
    }

    fun put(array: ByteArray): ByteBuffer {
        return this.put(array, 0, array.size)
    }

    fun put(src: ByteBuffer) {
        // Draining src advances both cursors, one byte per loop, until src.position reaches
        // src.limit.
        while(src.hasRemaining()) {
            this.put(src.get())
        }
    }

    fun array(): ByteArray {
        // This returns the whole backing array. arrayOffset gives where this buffer's bytes begin
        // inside it.
        return slicedBytearray.array
    }

    fun arrayOffset(): Int {
        return slicedBytearray.start
    }

    fun position(): Int {
        return position
    }

    fun position(newPosition: Int) {
        position = newPosition
    }

    fun limit(): Int {
        return limit
    }

    fun limit(newLimit: Int) {
        limit = newLimit
    }

    fun duplicate(): ByteBuffer {
        // The storage is shared, while position and limit are copied and then change on their own.
        return ByteBuffer(slicedBytearray, position, limit)
    }

    fun slice(): ByteBuffer {
        // The new buffer covers the bytes from the current position onward. For example, position
        // 3 and limit 10 give a slice with limit 7.
        return ByteBuffer(slicedBytearray.slice(position), 0, limit - position)
    }

    fun clear(): ByteBuffer {
        position = 0
        // Only the cursor and limit are reset. The stored bytes are left as they are.
        limit = slicedBytearray.size
        return this
    }

    fun capacity(): Int {
        return slicedBytearray.size
    }

    fun remaining(): Int {
        return limit - position
    }

    fun hasRemaining(): Boolean {
        return position < limit
    }

    fun rewind(): ByteBuffer {
        // The limit is kept, so bytes up to it can be read again.
        position = 0
        return this
    }

    // Only little-endian byte order is implemented.
    @Throws(Exception::class)
    fun order(o: ByteOrder): ByteBuffer {
        if (o != ByteOrder.LITTLE_ENDIAN) {
            throw Exception("Big endian is currently unsupported")
        }
        return this
    }

    fun asReadOnlyBuffer(): ByteBuffer {
        // This returns the same instance, so writes stay possible and are visible through both
        // references.
        return this
    }

    fun hasArray(): Boolean {
        // This is always true, because every constructor wraps a ByteArray.
        return true
    }
}
