/*
 * Holds ordered raw images built from one data array each, all sharing the width and height (and,
 * for floats, component layout) given to the public constructor.
 */
package co.evrivik.image

sealed class ImageList() {
    class RawInt private constructor(val images: List<Image.RawInt>) : ImageList() {
        constructor(width: Int, height: Int, data: List<IntArray>) : this(data.map { Image.RawInt(width, height, it) })
    }
    class RawFloat private constructor(val images: List<Image.RawFloat>) : ImageList() {
        constructor(width: Int, height: Int, data: List<FloatArray>, pixelComponents: PixelComponents) : this(data.map { Image.RawFloat(width, height, it, pixelComponents) })
    }
}
