package co.evrivik.io

import co.evrivik.async.Future

fun developmentServer(port: String = "8000"): Future<String?> {
    val servers = DEVELOPMENT_SERVERS.map { "http://$it:$port" }
    return Future.all(servers.map { isServerAvailable(it) })
        .map { servers.zip(it) }
        .map { pairs ->
            pairs.firstOrNull {
                it.second
            }?.first
        }
}
