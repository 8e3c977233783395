/*
 * Reads the whole stream into memory once, at construction, and answers every read from that byte
 * buffer. Text is decoded as UTF-8, and images go through bitmapFromBytes.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.functional.Try
import co.evrivik.image.Image
import java.io.InputStream

class StreamingFile(override val path: Path, override val fileSystem: FileSystem, stream: InputStream): File {
    private val bytes = stream.readBytes()

    override fun readAllBytes(): Future<Try<ByteArray>> {
        return Future(Try.success(bytes))
    }

    override fun readAllText(): Future<Try<String>> {
        return Future(Try { bytes.toString(Charsets.UTF_8) })
    }

    override fun readImage(): Future<Try<Image?>> {
        return Future(bitmapFromBytes(bytes))
    }
}
