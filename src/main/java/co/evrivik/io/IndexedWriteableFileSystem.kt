/*
 * Adds writing to IndexedFileSystem by passing writeFile straight to the base file system, with
 * the index reload interval defaulting to one hour (3,600,000 ms).
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.functional.Try

class IndexedWriteableFileSystem(baseFileSystem: WriteableFileSystem, indexReloadIntervalMs: Int = 60 * 60 * 1000) : IndexedFileSystem<WriteableFileSystem>(baseFileSystem, indexReloadIntervalMs), WriteableFileSystem {
	override fun writeFile(path: Path, bytes: ByteArray, lastModified: Long?): Future<Try<Unit>> = baseFileSystem.writeFile(path, bytes, lastModified)
}
