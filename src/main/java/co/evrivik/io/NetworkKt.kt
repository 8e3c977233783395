package co.evrivik.io

import co.evrivik.async.Future

fun developmentServer(port: String = "8000"): Future<String?> {
    // The system property evrivik.developmentServers (host names, comma separated) replaces the built-in list.
    val hosts = System.getProperty("evrivik.developmentServers")?.split(',') ?: DEVELOPMENT_SERVERS.toList()
    val servers = hosts.map { "http://$it:$port" }
    return Future.all(servers.map { isServerAvailable(it) })
        .map { servers.zip(it) }
        .map { pairs ->
            pairs.firstOrNull {
                it.second
            }?.first
        }
}
