/*
 * Lets callers pass a plain Android Context by wrapping it in ApplicationContext.
 */
package co.evrivik.api

import android.content.Context
import co.evrivik.async.Future
import co.evrivik.io.ApplicationContext

fun EvrivikAPI.initialize(apiKey: String, context: Context): Future<Boolean> {
    return this.initialize(apiKey, ApplicationContext(context))
}
