/*
 * An exception that carries an HTTP status code alongside its message.
 */
package co.evrivik.io

class HTTPException(val code: Int, message: String) : Exception(message)
