/*
 * Decodes JSON text using the shared Json configuration and the given deserialization strategy.
 */
package co.evrivik.io

import kotlinx.serialization.DeserializationStrategy

fun <T> decodeJson(jsonText: String, strategy: DeserializationStrategy<T>): T = JsonEncoderDecoder.json.decodeFromString(strategy, jsonText)
