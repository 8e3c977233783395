package co.evrivik.api

import co.evrivik.logging.Logger
import co.evrivik.logging.error

/**
 * Only logs an error. Nothing else happens on timeout.
 */
private val onActivationTimeout: () -> Unit = {
    Logger.error("API activation timed out, deactivating API outputs")
}
