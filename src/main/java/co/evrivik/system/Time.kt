/*
 * Counts whole days by integer-dividing timeMillis by 86,400,000, the milliseconds in a day.
 */
package co.evrivik.system

fun daysSinceUnixEpoch(): Long = timeMillis / 86_400_000
