package co.evrivik.api

import co.evrivik.SDK_NAME
import co.evrivik.SDK_VERSION
import co.evrivik.async.Future
import co.evrivik.async.runInThread
import co.evrivik.async.threadSleep
import co.evrivik.functional.Try
import co.evrivik.io.ApplicationContext
import co.evrivik.io.HTTPMethod
import co.evrivik.io.JsonEncoderDecoder
import co.evrivik.io.httpRequest
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Only logs an error. Nothing else happens on timeout.
 */
private val onActivationTimeout: () -> Unit = {
    Logger.error("API activation timed out, deactivating API outputs")
}

/**
 * Activates the SDK with an API key against the activation (licence) server, whose address is
 * the system property [LICENCE_SERVER_PROPERTY].
 */
object EvrivikAPI {
    const val LICENCE_SERVER_PROPERTY = "evrivik.licenceServer"
    private const val ACTIVATION_TIMEOUT_MS = 5000

    /**
     * Asks the server whether this key may run this SDK in this app and resolves to its answer.
     * An error answer, no server set or no answer within the timeout resolves false.
     */
    fun initialize(apiKey: String, context: ApplicationContext): Future<Boolean> {
        val server = System.getProperty(LICENCE_SERVER_PROPERTY) ?: return Future(false)
        val request = buildJsonObject {
            put("apiKey", apiKey)
            put("bundleIdentifier", context.context.packageName)
            put("sdkName", SDK_NAME)
            put("sdkVersion", SDK_VERSION)
        }
        val settled = AtomicBoolean(false)
        return Future { fulfill ->
            httpRequest("$server/activate", request.toString(), method = HTTPMethod.POST).whenDone { answer ->
                if (settled.compareAndSet(false, true)) {
                    fulfill(answer.flatMap { body ->
                        Try { JsonEncoderDecoder.json.parseToJsonElement(body).jsonObject["activated"]?.jsonPrimitive?.boolean }
                    }.optional ?: false)
                }
            }
            runInThread {
                threadSleep(ACTIVATION_TIMEOUT_MS)
                if (settled.compareAndSet(false, true)) {
                    onActivationTimeout()
                    fulfill(false)
                }
            }
        }
    }
}
