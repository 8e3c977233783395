/*
 * Ordered levels; FileWatchAsync compares them with >, so declaration order matters.
 */
package co.evrivik.io

enum class FileWatchErrorSensitivity {
	LOW,
	MEDIUM,
	HIGH
}
