// Stand-in support: the bare HTTP/1.1 reading and answering shared by the stand-in servers.
// Plain sockets, because the SDK's watch client ends its request lines with '\n' only.
package stubs.servers

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

internal class HttpRequest(val method: String, val target: String, val headers: Map<String, String>, val body: ByteArray) {
    val path: String get() = target.substringBefore('?')
    val query: String get() = target.substringAfter('?', "")
}

// Reads one request: the head (lines end with "\r\n" or "\n") and a Content-Length body.
// Returns null when the connection closes first.
internal fun readRequest(input: InputStream, output: OutputStream): HttpRequest? {
    val requestLine = readLine(input) ?: return null
    val headers = mutableMapOf<String, String>()
    while (true) {
        val line = readLine(input) ?: return null
        if (line.isEmpty()) break
        // A header sent twice keeps only its last value here, where HTTP/1.1 lets a list be split
        // over repeated fields.
        headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':', "").trim()
    }
    if (headers["expect"].equals("100-continue", ignoreCase = true)) {
        output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
        output.flush()
    }
    // A chunked body sent without Content-Length reads as empty here, where an HTTP/1.1 server
    // decodes the chunks.
    val body = input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
    val parts = requestLine.split(" ")
    return HttpRequest(parts[0], parts.getOrElse(1) { "/" }, headers, body)
}

private fun readLine(input: InputStream): String? {
    val bytes = java.io.ByteArrayOutputStream()
    while (true) {
        val c = input.read()
        if (c == -1) return if (bytes.size() == 0) null else bytes.toString(Charsets.ISO_8859_1)
        if (c == '\n'.code) return bytes.toString(Charsets.ISO_8859_1).removeSuffix("\r")
        bytes.write(c)
    }
}

// Writes a whole response and leaves the body out for HEAD; every connection serves one request.
internal fun respond(output: OutputStream, status: String, headers: Map<String, String> = emptyMap(),
                     body: ByteArray = ByteArray(0), head: Boolean = false) {
    val text = StringBuilder("HTTP/1.1 $status\r\n")
    (headers + mapOf("Content-Length" to body.size.toString(), "Connection" to "close"))
        .forEach { (name, value) -> text.append("$name: $value\r\n") }
    text.append("\r\n")
    output.write(text.toString().toByteArray(Charsets.ISO_8859_1))
    if (!head) output.write(body)
    output.flush()
}

// Listens on 127.0.0.1 and hands each connection to [serve] on its own daemon thread.
internal fun listen(port: Int, name: String, serve: (Socket) -> Unit): ServerSocket {
    val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true, name = name) {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (e: Exception) { break }
            thread(isDaemon = true, name = "$name connection") { serve(socket) }
        }
    }
    return server
}
