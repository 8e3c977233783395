/*
 * Reads and writes files on local disk beneath root, running each operation in Future.async.
 * Exceptions become Error values, or false for exists.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try
import co.evrivik.functional.Try.Error
import co.evrivik.functional.Try.Value
import java.io.FileInputStream
import java.io.FileOutputStream

class DeviceFileSystem(override val root: Path = Path("")) : WriteableFileSystem {
    companion object {}

    override fun fileAt(path: Path): Future<Try<File>>
            = Future.async { try {
                val stream = FileInputStream(root.join(path).toString())
                // The stream is closed right after the file object is built. A missing or
                // unreadable file fails at the open and becomes Error.
                val file = StreamingFile(path, this, stream)
                stream.close()
                Value(file)
            } catch (e: Exception) { Error(e) } }

    // Device files are not watched for changes; the current file is emitted once
    override fun watch(path: Path) = Observable<Try<File>>(fileAt(path))

    override fun exists(path: Path)
        = Future.async { try {  java.io.File(root.join(path).toString()).exists() } catch (e: Exception) { false } }

    /**
     * java.io.File.lastModified returns 0 for a missing file, so that case yields Value(0) rather
     * than Error.
     */
    override fun lastModified(path: Path)
        = Future.async { try { Value(java.io.File(root.join(path).toString()).lastModified()) } catch (e: Exception) { Error(e) } }

    override fun writeFile(path: Path, bytes: ByteArray, lastModified: Long?): Future<Try<Unit>>
        = Future.async { try {
            val path = root.join(path)
            // Creates any missing parent directories; the boolean result is ignored, since it is
            // false when they already exist.
            java.io.File(path.directory().toString()).mkdirs()
            val stream = FileOutputStream(path.toString())
            try { stream.write(bytes) } finally { stream.close() }
            // Set only after the stream is closed, since the write itself would update the
            // timestamp; a false result from setLastModified is ignored.
            if (lastModified != null) java.io.File(path.toString()).setLastModified(lastModified)
            Value(Unit)
        } catch (e: Exception) { Error(e) } }
}
