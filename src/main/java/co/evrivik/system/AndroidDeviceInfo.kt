package co.evrivik.system

/**
 * Manufacturer and model joined by a single space.
 */
actual fun deviceName() = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
actual fun operatingSystem() = "Android " + android.os.Build.VERSION.RELEASE
actual val canDeviceRunPhysics = true
