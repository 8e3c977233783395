/*
 * The sealed base for the kinds of executor a DispatchQueue can post to.
 */
package co.evrivik.async

sealed class DispatchQueueBackend
