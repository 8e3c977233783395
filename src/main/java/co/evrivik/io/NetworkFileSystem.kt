/*
 * Serves file reads over HTTP. Each URL is built by joining the server URL, the encoded root and
 * the encoded path, and every request goes through one shared OkHttp client. fileAt sends a GET
 * through attemptData, which reads the whole body into memory and wraps it in a StreamingFile. Any
 * failure becomes a Try.Error whose message names the URL. exists is derived from fileAt,
 * lastModified sends a HEAD request and parses the Last-Modified header, and watch runs
 * watchByPolling on its own thread.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.async.runInThread
import co.evrivik.functional.Try
import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A FileSystem that downloads files from a server via HTTP.
 */
class NetworkFileSystem(
    private val serverUrl: String,
    private val disableCache: Boolean = false,
    override val root: Path = Path("")
) : FileSystem {
    /**
     * One client instance is reused by fileAt, lastModified and every retry of attemptData.
     */
    internal val client = OkHttpClient()

    override fun fileAt(path: Path): Future<Try<File>> = Future.async {
        val url = Path(serverUrl).join(encodePath(root)).join(encodePath(path)).toString()
        val request = Request.Builder().url(url).build()
        val description = "Loading file from $url"
        try {
            Try.Value(attemptData(request, url, path))
        } catch (e: Exception) {
            Try.Error(Exception("$description: $e", e))
        }
    }

    override fun watch(path: Path): Observable<Try<File>> {
        // The polling thread holds only a weak reference, so a running watch does not keep this
        // file system reachable.
        val weakThis = WeakReference(this)
        return Observable { fire, end ->
            runInThread {
                watchByPolling(weakThis::get, path, {
                    fire(it)
                    // The callback's result reports whether this file system is still reachable
                    // after each fired value.
                    weakThis.get() != null
                })
                end()
            }
        }
    }

    override fun exists(path: Path): Future<Boolean> {
        // Any failure, such as a non-200 code or a network error, counts as not existing, and the
        // check downloads the full body.
        return fileAt(path).map { it is Try.Value }
    }

    override fun lastModified(path: Path): Future<Try<Long>> = Future.async {
        // SimpleDateFormat is not thread-safe, so each call parses with its own clone of the
        // shared formatter.
        val format = lastModifiedFormat.clone() as SimpleDateFormat
        val url = Path(serverUrl).join(encodePath(root)).join(encodePath(path)).toString()
        val request = Request.Builder().url(url).method("HEAD", null).build()

        val description = "Checking last modification date of $url"
        try {
            val response = client.newCall(request).execute()

            val lastModified = if (response.code == 200) {
                val lastModifiedString = response.headers.get("Last-Modified")
                // Only the header string is needed, so the response is closed before parsing.
                response.close()

                when {
                    lastModifiedString == null || lastModifiedString.isEmpty() ->
                        throw IOException("No Last-Modified header present")
                    else -> format.parse(lastModifiedString)?.time ?: throw IOException(
                        "Invalid Last-Modified date format, could not parse ${lastModifiedString[0]}")
                }
            } else {
                response.close()
                throw IOException("Request to $url failed with HTTP code ${response.code}")
            }
            Try.Value(lastModified)
        } catch (e: Exception) {
            Try.Error(Exception("$description: $e", e))
        }
    }

    private fun attemptData(request: Request, url: String, path: Path, attempt: Int = 1): File {
        val response = client.newCall(request).execute()

        if (response.code != 200) {
            response.close()
            throw IOException("Request to $url failed with HTTP code ${response.code}")
        }

        val bytes = try {
            response.body?.bytes()
        } catch (e: Exception) {
            response.close()

            // If no complete response can be read, we retry.
            if (e.message != "unexpected end of stream" || attempt >= MAX_ATTEMPT_COUNT) {
                throw e
            } else {
                return attemptData(request, url, path, attempt + 1)
            }
        }
        response.close()

        return when (bytes) {
            // TODO: There's probably no need to hold this in memory
            null -> throw IOException("Received no data from request to $url")
            else -> StreamingFile(path, this, ByteArrayInputStream(bytes))
        }
    }

    companion object {
        const val MAX_ATTEMPT_COUNT = 10

        /**
         * This is the HTTP date form, for example "Sun, 06 Nov 1994 08:49:37 GMT". Locale.US keeps
         * the day and month names in English.
         */
        internal val lastModifiedFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
    }
}
