/*
 * A file system that hands reads to a NetworkFileSystem built from the same arguments, and adds
 * uploads and change watching over a raw HTTP connection to the server's watch endpoint. The first
 * watch(path) call starts a background thread. That thread keeps a GET request open and reads body
 * lines of the form "event path". For each line it fetches the file again and passes the result to
 * every callback registered under that path. Callbacks queued in serverConnectListeners run once,
 * on the next connection that succeeds. watch(Set) opens its own connection and completes when one
 * of the given paths is reported.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.logging.warning
import java.io.IOException
import java.io.PrintWriter
import java.net.Socket
import java.net.URL
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Suppress("MemberVisibilityCanBePrivate")
class WriteableNetworkFileSystem(private val serverUrl: String, disableCache: Boolean = false, override val root: Path = Path("")):
        FileSystem, WriteableFileSystem, InternalFileSystem {

    /**
     * Serves fileAt, exists and lastModified, and its HTTP client also sends the uploads.
     */
    private val networkFileSystem = NetworkFileSystem(serverUrl, disableCache, root)

    /**
     * Built in init but started only by the first watch(path) call.
     */
    private val watcherThread: Thread

    /**
     * Keys are root-joined path strings, the same form the server sends as the second field of an
     * event line. Values are observers' fire callbacks, and the map is read and written only under
     * synchronized(listeners).
     */
    internal val listeners = HashMap<String, HashSet<(Try<File>) -> Unit>>()

    /**
     * Each callback runs on the next connection the watch loop makes and is then cleared, so it
     * runs once.
     */
    internal val serverConnectListeners = arrayListOf<() -> Unit>()

    init {
        watcherThread = Thread { watchLoop() }
        watcherThread.name = serverUrl + " Watcher"
    }

    private fun watchLoop() {
        val watchUrl = Path(serverUrl).join("%3Awatch").toString()
        val url = URL(watchUrl)
        var success = true
        // Only stopRunning clears this flag, and it is checked once per connection attempt, so a
        // read that is blocked is not interrupted.
        while (running.get()) {
            try {
                val socket = Socket(url.host, url.port)
                // A timeout of zero makes reads block for as long as the server sends no events.
                socket.soTimeout = 0
                val out = PrintWriter(socket.getOutputStream())
                // The request is written by hand so the streamed response can be read line by line
                // as events arrive.
                out.println("GET ${url.path}/ HTTP/1.1")
                out.println("Host: ${url.host}")
                out.println()
                out.flush()

                val inputStream = socket.getInputStream()

                // Runs after the request is sent, so observers whose first fetch failed try again
                // now that the server is reachable.
                synchronized(serverConnectListeners, {
                    for (func in serverConnectListeners) {
                        func()
                    }

                    serverConnectListeners.clear()
                })

                val reader = inputStream.bufferedReader(Charsets.UTF_8)

                var atBody = false
                var line = reader.readLine()
                while (line != null) {
                    // Resetting this after any line that is read means the next failure is logged
                    // again.
                    success = true
                    if (!atBody) {
                        // The HTTP headers end at the first empty line. After that, each body line
                        // is expected to be an event and, after the first space, the path.
                        atBody = line.isEmpty()
                        line = reader.readLine()
                    } else {
                        // limit = 2 keeps spaces inside the path, so "changed a b.txt" splits into
                        // "changed" and "a b.txt".
                        val parts = line.split(" ", limit = 2)
                        if (parts.size != 2) {
                            line = reader.readLine()
                            continue
                        }

                        // The callbacks are copied under the lock so they run without holding it
                        // while other threads register new ones.
                        val observers = synchronized(listeners, {
                             listeners[parts[1]]?.toList()
                        })
                        if (observers == null) {
                            // Nothing is observing this file
                            line = reader.readLine()
                            continue
                        }
                        // Removes the prefix that root.join("") produces, so fileAt gets a path
                        // relative to root again.
                        fileAt(Path(parts[1].removePrefix(root.join("").toString()))).map { file -> observers.forEach { fn -> fn(file) } }
                        line = reader.readLine()
                    }
                }

                // A stream that ends normally skips the sleep and reconnects at once.
                inputStream.close()
                socket.close()
                // Connection ended normally, reconnect right away
                continue
            } catch (e: Exception) {
                // Only the first failure after a working connection is logged
                if (success) {
                    Logger.warning("Error watching server $serverUrl: $e")
                    success = false
                }
            }

            // After a failed attempt the loop waits two seconds before connecting again.
            Thread.sleep(2000)
        }
    }

    /**
     * Already set to true before the thread can read it, because the thread starts only from
     * watch(path), after construction.
     */
    private val running = AtomicBoolean(true)

    private fun stopRunning() {
        running.set(false)
    }

    override fun watch(watchPaths: Set<String>): Future<Set<String>> {
        // An empty set completes at once with no network access.
        if (watchPaths.isEmpty()) {
            return Future(setOf<String>())
        }

        val watchUrl = Path(serverUrl).join("%3Awatch").toString()
        val url = URL(watchUrl)

        val updated = hashSetOf<String>()
        return Future.async {
            while (updated.isEmpty()) {
                try {
                    val socket = Socket(url.host, url.port)
                    socket.soTimeout = 0
                    val out = PrintWriter(socket.getOutputStream())
                    out.println("GET ${url.path}/ HTTP/1.1")
                    out.println("Host: ${url.host}")
                    out.println()
                    out.flush()

                    val inputStream = socket.getInputStream()
                    val reader = inputStream.bufferedReader(Charsets.UTF_8)

                    var atBody = false
                    var line = reader.readLine()
                    while (line != null) {
                        if (!atBody) {
                            atBody = line.isEmpty()
                            line = reader.readLine()
                        } else {
                            val parts = line.split(" ", limit = 2)
                            if (parts.size != 2) {
                                line = reader.readLine()
                                continue
                            }

                            // Event paths are normalized before lookup, so a match needs
                            // watchPaths to hold normalized strings.
                            val key = Path(parts[1]).normalized().toString()
                            if (watchPaths.contains(key)) {
                                updated.add(key)
                                // Adding a path makes updated non-empty, so the outer loop ends
                                // after this connection is closed.
                                break
                            }
                            line = reader.readLine()
                        }
                    }

                    inputStream.close()
                    socket.close()
                } catch (e: Exception) {
                    // On any error the loop stops and the future completes with an empty set.
                    Logger.error("Error watching server $serverUrl: $e")
                    break
                }
            }

            updated
        }
    }

    /**
     * Writes bytes to server file path - note the lastModified date is *ignored*!
     */
    override fun writeFile(path: Path, bytes: ByteArray, lastModified: Long?): Future<Try<Unit>> {
        return Future.async {
            val uploadUrl = Path(serverUrl).join("%3Aset/").toString()
            val description = "Writing file to $uploadUrl"
            try {
                // The bytes go in a form part named "data" with the file's base name, while the
                // target path is sent as a query parameter prefixed by root.
                val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("data", path.baseName(),
                                bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull(), 0, bytes.size))
                        .setType("multipart/form-data".toMediaType())
                        .build()
                val url = uploadUrl.toHttpUrl().newBuilder()
                        .addQueryParameter("path", root.join(path).toString())
                        .build()
                val request = Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("Content-Type", "multipart/form-data")
                        .build()

                val response = networkFileSystem.client.newCall(request).execute()
                // Every code other than 200 counts as a failure, and the response is closed before
                // throwing.
                if (response.code != 200) {
                    response.close()
                    throw IOException("POST request to $uploadUrl failed with HTTP code ${response.code}")
                }
                response.close()
                Try.Value(Unit)
            } catch (e: Exception) {
                // Failures are returned as a Try.Error carrying the upload URL, not thrown from
                // the future.
                Try.Error(Exception("$description: $e", e))
            }
        }
    }

    override fun fileAt(path: Path) = networkFileSystem.fileAt(path)

    override fun watch(path: Path): Observable<Try<File>> {
        // Synchronizing on the thread keeps two first calls at the same time from both calling
        // start.
        synchronized(watcherThread) {
            if (!watcherThread.isAlive)
                watcherThread.start()
        }

        // Each subscriber gets the current file state first, and is then registered for later
        // change events.
        return Observable { fire, _ ->
            fileAt(path).map {
                fire(it)

                // A failed first fetch is queued to run again on the next server connection,
                // besides the normal listener registration.
                if (it is Try.Error) {
                    synchronized(serverConnectListeners) {
                        serverConnectListeners.add({
                            fileAt(path).map(fire)
                        })
                    }
                }
                synchronized(listeners, {
                    // Registered under root.join(path) so the key matches the path strings in the
                    // server's event lines.
                    listeners.getOrPut(root.join(path).toString()) { hashSetOf() }.add(fire)
                })
            }
        }
    }

    override fun exists(path: Path) = networkFileSystem.exists(path)

    override fun lastModified(path: Path) = networkFileSystem.lastModified(path)

    companion object
}
