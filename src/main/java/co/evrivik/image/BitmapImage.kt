/*
 * Wraps an Android Bitmap as an image, taking its size from the bitmap.
 */
package co.evrivik.image

import android.graphics.Bitmap

class BitmapImage(val bitmap: Bitmap) : ImageAndroid(bitmap.width, bitmap.height)
