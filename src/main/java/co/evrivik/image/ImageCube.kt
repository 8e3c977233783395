/*
 * Groups six square face images into a cube, one per positive and negative axis direction, in
 * integer or float form. Callers pass one edge size and six raw arrays. The private primary
 * constructors keep face objects from being passed in directly, so every face shares that size
 * and, for floats, one component layout.
 */
package co.evrivik.image

sealed class ImageCube() {

    class RawInt private constructor(val xPos: Image.RawInt, val xNeg: Image.RawInt, val yPos: Image.RawInt, val yNeg: Image.RawInt, val zPos: Image.RawInt, val zNeg: Image.RawInt) : ImageCube() {
        /**
         * Each array becomes a size-by-size face, so size 256 yields six 256x256 images.
         */
        constructor(size: Int, xPos: IntArray, xNeg: IntArray, yPos: IntArray, yNeg: IntArray, zPos: IntArray, zNeg: IntArray) : this(
            Image.RawInt(size, size, xPos), Image.RawInt(size, size, xNeg),
            Image.RawInt(size, size, yPos), Image.RawInt(size, size, yNeg),
            Image.RawInt(size, size, zPos), Image.RawInt(size, size, zNeg))
    }

    class RawFloat private constructor(val xPos: Image.RawFloat, val xNeg: Image.RawFloat, val yPos: Image.RawFloat, val yNeg: Image.RawFloat, val zPos: Image.RawFloat, val zNeg: Image.RawFloat) : ImageCube() {
        constructor(size: Int, xPos: FloatArray, xNeg: FloatArray, yPos: FloatArray, yNeg: FloatArray, zPos: FloatArray, zNeg: FloatArray, pixelComponents: PixelComponents) : this(
            Image.RawFloat(size, size, xPos, pixelComponents), Image.RawFloat(size, size, xNeg, pixelComponents),
            Image.RawFloat(size, size, yPos, pixelComponents), Image.RawFloat(size, size, yNeg, pixelComponents),
            Image.RawFloat(size, size, zPos, pixelComponents), Image.RawFloat(size, size, zNeg, pixelComponents))
    }
}
