package co.evrivik.image

import android.graphics.SurfaceTexture

/**
 * Wraps a SurfaceTexture together with the size of its frames.
 */
class SurfaceImage(val surfaceTexture: SurfaceTexture, width: Int, height: Int) : ImageAndroid(width, height)
