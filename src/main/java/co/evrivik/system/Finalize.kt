/*
 * A shared registry instance that uses the default 500 ms polling interval.
 */
package co.evrivik.system

object Finalize : FinalizationRegistry()
