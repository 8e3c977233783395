package co.evrivik.io

import kotlin.math.max

class SlicedByteArray(val array: ByteArray, val start: Int = 0, private val length: Int = array.size-start) {
    val size = length

    init {
        if(length+start > array.size)
            throw IndexOutOfBoundsException("Array index $start out of bounds ${array.size}")
    }

    operator fun get(i: Int) = array[start+i]
    operator fun set(i: Int, value: Byte): Byte {
        array[start+i] = value
        return value
    }

    /**
     * The length is clamped at zero, so slicing past the end gives an empty view rather than a
     * negative length.
     */
    fun slice(start: Int) = SlicedByteArray(array, this.start+start, max(0, length-start))

    /**
     * When the view covers the whole array, the backing array itself is returned, so writes to it
     * reach this view. Otherwise a copy of the view's bytes is returned.
     */
    fun slicedArray() =
        if(start == 0 && length == array.size)
            array
        else
            array.sliceArray(start until start + length)
}
