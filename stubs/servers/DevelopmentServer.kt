// Stand-in for the development server: serves a real folder over HTTP on 127.0.0.1.
//   GET /<path>            the file, with Last-Modified (HTTP date); 404 when absent
//   HEAD /<path>           the same headers, no body
//   POST /:set/?path=<p>   writes multipart part "data" to <p>
//   GET /:watch/           stays open; one line "<event> <path>" per changed file
// ':' may come percent-encoded (%3A), as the SDK sends it. Changes made on disk are found by
// polling the folder's modification times.
package stubs.servers

import java.io.File
import java.io.OutputStream
import java.net.URLDecoder
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread

class DevelopmentServer(folder: File, port: Int = 0, private val pollMs: Long = 200) : AutoCloseable {
    private val root = folder.canonicalFile
    private val lock = Any()
    private val watchers = mutableListOf<Socket>()
    private var snapshot = scan()
    @Volatile private var running = true
    private val server = listen(port, "DevelopmentServer") { serve(it) }

    val port: Int = server.localPort
    val url: String = "http://127.0.0.1:${this.port}"

    private val poller = thread(isDaemon = true, name = "DevelopmentServer poller") {
        while (running) {
            try { Thread.sleep(pollMs) } catch (e: InterruptedException) { break }
            synchronized(lock) {
                val now = scan()
                now.forEach { (path, stamp) -> if (snapshot[path] != stamp) tell("modified", path) }
                snapshot.keys.filter { it !in now }.forEach { tell("deleted", it) }
                snapshot = now
            }
        }
    }

    override fun close() {
        running = false
        poller.interrupt()
        server.close()
        synchronized(lock) { watchers.forEach { it.close() }; watchers.clear() }
    }

    private fun serve(socket: Socket) {
        try {
            val out = socket.getOutputStream()
            val request = readRequest(socket.getInputStream().buffered(), out) ?: return socket.close()
            val path = decodePath(request.path).trim('/')
            when {
                path == ":watch" && request.method == "GET" -> return watch(socket, out)
                path == ":set" && request.method == "POST" -> set(request, out)
                request.method == "GET" || request.method == "HEAD" -> get(path, request.method == "HEAD", out)
                else -> respond(out, "405 Method Not Allowed")
            }
            socket.close()
        } catch (e: Exception) {
            socket.close()
        }
    }

    private fun get(path: String, head: Boolean, out: OutputStream) {
        val file = fileOf(path)
        if (file == null || !file.isFile) return respond(out, "404 Not Found", head = head)
        val headers = mapOf("Content-Type" to "application/octet-stream", "Last-Modified" to httpDate(file.lastModified()))
        respond(out, "200 OK", headers, file.readBytes(), head)
    }

    private fun set(request: HttpRequest, out: OutputStream) {
        val path = request.query.split('&').firstOrNull { it.startsWith("path=") }
            ?.let { URLDecoder.decode(it.removePrefix("path="), "UTF-8").replace('\\', '/').trim('/') }
        val file = path?.let { fileOf(it) }
        val data = multipartPart(request.body, request.headers["content-type"] ?: "", "data")
        if (file == null || data == null) return respond(out, "400 Bad Request")
        synchronized(lock) {
            file.parentFile.mkdirs()
            file.writeBytes(data)
            snapshot = snapshot + (path to stamp(file))
            tell("modified", path)
        }
        respond(out, "200 OK")
    }

    // Keeps the socket; the body is the event lines, until either side closes.
    private fun watch(socket: Socket, out: OutputStream) {
        synchronized(lock) {
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\n".toByteArray())
            out.flush()
            watchers.add(socket)
        }
    }

    // Called with the lock held.
    private fun tell(event: String, path: String) {
        val line = "$event $path\n".toByteArray(Charsets.UTF_8)
        watchers.removeAll { socket ->
            try { socket.getOutputStream().run { write(line); flush() }; false }
            catch (e: Exception) { socket.close(); true }
        }
    }

    // The file under the folder for a '/'-separated relative path; null if it would leave the folder.
    private fun fileOf(path: String): File? =
        File(root, path).canonicalFile.takeIf { it.path.startsWith(root.path + File.separator) }

    private fun scan(): Map<String, Pair<Long, Long>> = root.walkTopDown().filter { it.isFile }
        .associate { it.relativeTo(root).invariantSeparatorsPath to stamp(it) }

    private fun stamp(file: File) = file.lastModified() to file.length()

    companion object {
        // By hand: DevelopmentServer <folder> [port, default 8000]
        @JvmStatic
        fun main(args: Array<String>) {
            val folder = File(args.getOrElse(0) { "." })
            val server = DevelopmentServer(folder, args.getOrNull(1)?.toInt() ?: 8000)
            println("Serving ${folder.canonicalPath} at ${server.url} (Ctrl-C stops)")
            Thread.currentThread().join()
        }

        // "%3Awatch" -> ":watch"; a '+' in a path stays a '+'.
        fun decodePath(path: String): String = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")

        fun httpDate(millis: Long): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(millis)

        // The bytes of the multipart/form-data part called [name]; the boundary comes from [contentType].
        fun multipartPart(body: ByteArray, contentType: String, name: String): ByteArray? {
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return null
            val delimiter = "\r\n--$boundary".toByteArray()
            var start = indexOf(body, "--$boundary".toByteArray(), 0)
            while (start >= 0) {
                val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
                val end = if (headEnd < 0) -1 else indexOf(body, delimiter, headEnd + 4)
                if (end < 0) return null
                val head = String(body, start, headEnd - start, Charsets.ISO_8859_1)
                if (Regex("[;\\s]name=\"?${Regex.escape(name)}(\"|;|\\s|$)").containsMatchIn(head))
                    return body.copyOfRange(headEnd + 4, end)
                start = end + 2
            }
            return null
        }

        private fun indexOf(data: ByteArray, sought: ByteArray, from: Int): Int {
            for (i in from..data.size - sought.size) {
                if ((sought.indices).all { data[i + it] == sought[it] }) return i
            }
            return -1
        }
    }
}
