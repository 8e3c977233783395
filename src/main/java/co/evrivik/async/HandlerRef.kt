/*
 * Wraps an Android Handler as a DispatchQueueBackend, exposed through ref.
 */
package co.evrivik.async

import android.os.Handler

class HandlerRef(val ref: Handler) : DispatchQueueBackend()
