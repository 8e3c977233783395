/*
 * Holds a FileWatch snapshot in a mutable field and swaps in the next one on every call. Each call
 * reports the change and file seen by the previous call, then polls again, so a change surfaces
 * one call after the poll that detected it.
 */
package co.evrivik.io

import co.evrivik.functional.Try

class FileWatcher private constructor(private var fileWatch: FileWatch) {

	constructor(file: File, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM)
			: this(FileWatch(file, errorSensitivity))
	
	constructor(path: Path, fileSystem: FileSystem, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM)
			: this(FileWatch(path, fileSystem, errorSensitivity))
	
	fun <T> watch(noChangeValue: T, fileSystem: FileSystem = fileWatch.fileSystem, watcher: (Try<File>) -> T): T {
		val t = if (fileWatch.changed) watcher(fileWatch.getFile()) else noChangeValue
		fileWatch = fileWatch.watch(fileSystem)
		return t
	}
	
	fun watch(fileSystem: FileSystem = fileWatch.fileSystem): Try<File>? {
		// Null means no change, which is distinct from a Try that holds an error.
		val file = if (fileWatch.changed) fileWatch.getFile() else null
		fileWatch = fileWatch.watch(fileSystem)
		return file
	}
}
