/*
 * Adds writing bytes, optionally with a modification time, to FileSystem.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.functional.Try

interface WriteableFileSystem: FileSystem {
    fun writeFile(path: Path, bytes: ByteArray, lastModified: Long? = null): Future<Try<Unit>>
}
