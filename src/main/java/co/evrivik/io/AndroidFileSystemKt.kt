/*
 * Supplies Android locations for I/O: a writeable file system under the app files directory, the
 * cache path, development resource directories, and URL-style path encoding.
 */
package co.evrivik.io

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * File system rooted at the application's files directory.
 */
fun applicationDataFileSystem(context: ApplicationContext): WriteableFileSystem {
    return DeviceFileSystem(Path(context.context.filesDir.absolutePath))
}

fun encodePath(path: Path): String {
    val parts = path.toString().split('/')
    val builder = StringBuilder()
    // Each slash-separated segment is encoded on its own so the separators survive; "my dir/a+b"
    // becomes "my%20dir/a%2Bb".
    parts.forEachIndexed { i, part ->
        if (i > 0) {
            builder.append('/')
        }
        // URLEncoder encodes spaces as '+', so replace them with %20
        builder.append(
            URLEncoder.encode(part, StandardCharsets.UTF_8.name())
                .replace("+", "%20")
        )
    }
    return builder.toString()
}

fun developmentResourceDirs(): Array<String> {
    return RESOURCE_PATHS_COMMON + RESOURCE_PATHS_ANDROID
}

fun cacheDir(context: ApplicationContext): Path {
    return Path(context.context.cacheDir.absolutePath)
}
