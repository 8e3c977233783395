/*
 * A read-only handle to a file that knows its filesystem and path and loads its contents
 * asynchronously.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.functional.Try
import co.evrivik.image.Image

interface File {
    val fileSystem: FileSystem
    val path: Path
    fun readAllBytes(): Future<Try<ByteArray>>
    fun readAllText(): Future<Try<String>>
    fun readImage(): Future<Try<Image?>>
}
