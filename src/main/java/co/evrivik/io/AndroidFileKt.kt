/*
 * Decodes image bytes into a bitmap image inside a Try. The decode runs at call time, before
 * imageFromBytes wraps the result in a Future.
 */
package co.evrivik.io

import android.graphics.BitmapFactory

import co.evrivik.async.Future
import co.evrivik.functional.Try
import co.evrivik.image.BitmapImage
import co.evrivik.image.Image

fun imageFromBytes(bytes: ByteArray): Future<Try<Image>> = Future(bitmapFromBytes(bytes))

fun bitmapFromBytes(bytes: ByteArray) = Try {
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    return@Try BitmapImage(bitmap!!)
}
