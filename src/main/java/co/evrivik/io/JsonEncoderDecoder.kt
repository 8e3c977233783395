/*
 * Holds one shared Json instance, the library's default configuration.
 */
package co.evrivik.io

import kotlinx.serialization.json.Json

object JsonEncoderDecoder {
    val json: Json = Json
}
