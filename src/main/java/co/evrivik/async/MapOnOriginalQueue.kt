package co.evrivik.async

/**
 * Annotation that may be applied to callbacks which always transform the exact result they are
 * given and do not propagate errors.
 */
annotation class MapOnOriginalQueue
