/*
 * Guesses whether the code runs on an emulator by matching the build fingerprint, model,
 * manufacturer, brand, device and product against known patterns.
 */
package co.evrivik.system

import android.os.Build

val isEmulator by lazy {
    // Computed once by lazy on first access and reused afterwards.
    if (Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || (Build.BRAND.startsWith("google") && Build.DEVICE.startsWith("generic"))
        || "google_sdk" == Build.PRODUCT
    )
        true
    else false
}
