// Stand-in for the licence (activation) server, on 127.0.0.1. It never grants: every request,
// whatever its method, path or body, gets 403 with {"activated":false}.
// With silent = true it accepts connections and never answers (for the timeout case).
package stubs.servers

import java.net.Socket

class LicenceServer(port: Int = 0, private val silent: Boolean = false) : AutoCloseable {
    private val held = mutableListOf<Socket>()
    private val received = mutableListOf<String>()
    private val server = listen(port, "LicenceServer") { serve(it) }

    val port: Int = server.localPort
    val url: String = "http://127.0.0.1:${this.port}"

    // "<method> <target> <body>" of each request answered, so a test can see it was asked.
    val requests: List<String> get() = synchronized(received) { received.toList() }

    override fun close() {
        server.close()
        synchronized(held) { held.forEach { it.close() }; held.clear() }
    }

    private fun serve(socket: Socket) {
        if (silent) return synchronized(held) { held.add(socket); Unit }
        socket.use {
            val out = it.getOutputStream()
            val request = readRequest(it.getInputStream().buffered(), out) ?: return
            synchronized(received) { received.add("${request.method} ${request.target} ${String(request.body)}") }
            respond(out, "403 Forbidden", mapOf("Content-Type" to "application/json"),
                """{"activated":false}""".toByteArray(), request.method == "HEAD")
        }
    }

    companion object {
        // By hand: LicenceServer [port, default 8100] [--silent]
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LicenceServer(args.firstOrNull { it != "--silent" }?.toInt() ?: 8100, "--silent" in args)
            println("Licence stand-in at ${server.url}${if ("--silent" in args) " (silent)" else ""} (Ctrl-C stops)")
            Thread.currentThread().join()
        }
    }
}
