package co.evrivik.image

/**
 * The Android branch of [Image]: an image that lives in an Android object.
 */
abstract class ImageAndroid(override val width: Int, override val height: Int) : Image()
