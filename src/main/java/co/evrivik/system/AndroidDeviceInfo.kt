/*
 * Builds a device label from the manufacturer and model, and an OS label from the Android release.
 */
package co.evrivik.system

fun deviceName() = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
fun operatingSystem() = "Android " + android.os.Build.VERSION.RELEASE
val canDeviceRunPhysics = true
