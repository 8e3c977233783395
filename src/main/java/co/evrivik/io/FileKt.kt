/*
 * Splits a file's text into lines; listing "\r\n" first keeps a CRLF from counting as two breaks.
 */
@file:JvmName("FileKt")

package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.mapTry
import co.evrivik.functional.Try

fun File.readLines(): Future<Try<List<String>>> {
    return this.readAllText().mapTry {
        it.split("\r\n","\n","\r")
    }
}
