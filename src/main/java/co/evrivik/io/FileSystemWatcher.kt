/*
 * Keeps the latest FileSystemWatch in an atomic reference and swaps in the renewed watch returned
 * by each call, so callers get only the values.
 */
package co.evrivik.io

import co.evrivik.async.AtomicReference
import co.evrivik.async.Future

/**
 * Holds the current [FileSystemWatch] for a [FileSystem] and replaces it
 * with the renewed watch after each [watch] or [watchFlat] call.
 */
class FileSystemWatcher private constructor(private val watch : AtomicReference<FileSystemWatch>) {
    /**
     * The starting watch comes from the file system's own watch factory with the given filter and
     * error sensitivity.
     */
    constructor(fileSystem : FileSystem,
                watchFilter: ((String) -> Boolean)? = null,
                errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM) : this(AtomicReference(
            fileSystem.watch(watchFilter, errorSensitivity)
    )
    )

    fun <T> watch(noChangeValue: T, watcher: (FileSystem) -> T): T {
        var result : T
        watch.get().watch(noChangeValue, watcher).let {
            result = it.second
            watch.set(it.first)
        }
        return result
    }

    fun <T> watch(noChangeValue: T, fileSystem: FileSystem, watcher: (FileSystem) -> T): T {
        var result : T
        watch.get().watch(noChangeValue, fileSystem, watcher).let {
            result = it.second
            watch.set(it.first)
        }
        return result
    }

    /**
     * The stored watch is replaced only once the returned future completes, so a call made before
     * then still sees the older watch.
     */
    fun <T> watchFlat(noChangeValue: T, watcher: (FileSystem) -> Future<T>): Future<T> {
        return watch.get().watchFlat(noChangeValue, watcher).map {
            watch.set(it.first)
            it.second
        }
    }
}
