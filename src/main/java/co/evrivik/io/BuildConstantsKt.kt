/*
 * Holds development server hosts and per-platform resource directories; developmentResourceDirs
 * joins the common and Android ones.
 */
package co.evrivik.io

val DEVELOPMENT_SERVERS = arrayOf(
    "169.254.99.37",
    "192.168.88.220",
    "192.168.88.232"
)

val RESOURCE_PATHS_COMMON = arrayOf("src/tracker/commonMain/resources")
val RESOURCE_PATHS_ANDROID = arrayOf("src/tracker/androidMain/resources")
val RESOURCE_PATHS_IOS = arrayOf("src/tracker/iosMain/resources")
