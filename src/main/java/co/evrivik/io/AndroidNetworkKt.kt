/*
 * Provides HTTP helpers on OkHttp: a reachability probe, HTTP date parsing and a request returning
 * body text. Requests run in Future.async with a new client per call, and exceptions become false
 * or an error Try.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.functional.Try

import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Matches the RFC 1123 form used in HTTP headers; Locale.US keeps day and month names in English
 * whatever the device locale.
 */
private val lastModifiedFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)

fun isServerAvailable(address: String): Future<Boolean> = Future.async {
    try {
        val validAddress = if (address.startsWith("http://") || address.startsWith("https://")) {
            address
        } else {
            "http://$address"
        }
        val url = URL(validAddress)
        val request = Request.Builder()
            .url(url)
            .build()
        // Any response, even an error status, counts as available; only a thrown exception yields
        // false.
        OkHttpClient().newCall(request).execute()
        return@async true
    } catch (ex: Exception) {
        return@async false
    }
}

fun parseHttpDate(date: String) = Try {
    lastModifiedFormat.parse(date)?.time ?: throw Exception("Could not parse HTTP date $date to timestamp")
}

/**
 * Sends the request asynchronously and resolves to the response body text, or an error for non-200 responses.
 */
fun httpRequest(
    url: String,
    body: String = "",
    headers: Map<String, String> = emptyMap(),
    method: HTTPMethod = HTTPMethod.GET
): Future<Try<String>> = Future.async {
    try {
        val client = OkHttpClient()
        val body = if (body.isEmpty()) {
            null
        } else {
            body.toRequestBody()
        }
        val request = Request.Builder()
            .url(url)
            .method(method.name, body)
            .build()
        val response = client.newCall(request).execute()
        val data = response.body?.byteString()
        // Only status 200 succeeds; other codes, including other 2xx codes, become an
        // HTTPException carrying the code and body bytes.
        if (response.code != 200) {
            return@async Try.error(HTTPException(response.code, "Error sending ${method.name} request to $url: HTTP error ${response.code}, data: $data"))
        }
        return@async Try.success(data?.utf8() ?: "")
    } catch (ex: Exception) {
        return@async Try.error<String>(ex)
    }
}
