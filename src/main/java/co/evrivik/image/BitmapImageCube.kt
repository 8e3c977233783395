/*
 * Holds six bitmap images, one per positive and negative axis face.
 */
package co.evrivik.image

class BitmapImageCube(val xPos: BitmapImage, val xNeg: BitmapImage, val yPos: BitmapImage, val yNeg: BitmapImage, val zPos: BitmapImage, val zNeg: BitmapImage) : ImageCube()
