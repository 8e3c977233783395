/*
 * Enumerates four HTTP request methods: HEAD, GET, PUT and POST.
 */
package co.evrivik.io

enum class HTTPMethod {
	HEAD, GET, PUT, POST
}
