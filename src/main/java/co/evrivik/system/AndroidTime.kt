/*
 * Exposes wall-clock milliseconds, read again from System.currentTimeMillis on every access.
 */
package co.evrivik.system

val timeMillis: Long
    get() = System.currentTimeMillis()
