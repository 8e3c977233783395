package co.evrivik.io

import android.content.Context

/**
 * The Android Context that the SDK reads app files, assets and its package name through.
 */
class ApplicationContext(val context: Context)
