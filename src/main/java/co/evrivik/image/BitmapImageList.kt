/*
 * Holds an ordered list of bitmap images as an image list.
 */
package co.evrivik.image

class BitmapImageList(val images: List<BitmapImage>) : ImageList()
