/*
 * DispatchQueueBackend variant carrying a function that accepts a no-argument callback.
 */
package co.evrivik.async

class QueueMethodRef(val ref: ((() -> Unit)) -> Unit) : DispatchQueueBackend()
