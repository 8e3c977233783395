/*
 * Caches a watcher's result against the files it reads, so the watcher runs again only after one
 * of those files has changed. Instances are immutable: watch and watchFlat each return a new
 * instance, paired with either the caller's noChangeValue or the watcher's fresh result. On a
 * rerun the watcher gets a LoggingFileSystem that records each file read under its normalized
 * path. Those records become the next instance's FileWatch map. Files still held by the previous
 * watches are handed back from memory instead of being loaded again.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.async.ReentrantLock
import co.evrivik.functional.Try

class FileSystemWatchGeneral private constructor(
    val fileSystem: FileSystem,
    override val changed: Boolean,
    private val watchFilter: ((String) -> Boolean)?,
    private val watches: Map<Path, FileWatch>,
    private val errorSensitivity: FileWatchErrorSensitivity
) : FileSystemWatch {

    /**
     * Starts with an empty watch map, so the first watch call always runs the watcher. An instance
     * whose watcher read no files also reruns on every call.
     */
    constructor(
        fileSystem: FileSystem,
        watchFilter: ((String) -> Boolean)? = null,
        errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM
    ) : this(fileSystem, false, watchFilter, mapOf(), errorSensitivity)

    override fun <T> watch(
        noChangeValue: T,
        watcher: (FileSystem) -> T
    ): Pair<FileSystemWatch, T> {
        // Uses the instance's own file system for both the reads and the re-armed watches.
        return watch(noChangeValue, fileSystem, watcher)
    }

    override fun <T> watch(
        noChangeValue: T, fileSystem: FileSystem, watcher: (FileSystem) -> T
    ): Pair<FileSystemWatch, T> {
        // Nothing watched has changed: re-arm the existing watches without running the watcher
        if (watches.isNotEmpty() && watches.none { it.value.changed }) {
            return FileSystemWatchGeneral(
                fileSystem,
                false,
                watchFilter,
                watches.mapValues { it.value.watch(fileSystem) },
                this.errorSensitivity
            ) to noChangeValue
        } else {
            // Keyed by normalized path. Each entry keeps the path as the watcher passed it, the
            // file system it came from and the pending load.
            val newFileMap = mutableMapOf<Path, Triple<Path, FileSystem, Future<Try<File>>>>()
            // Only previous entries whose bool flag is set are offered for reuse.
            val previousMap = watches.mapValues { it.value.getFile() }.filter { it.value.bool }
            val wrapperFS = LoggingFileSystem(fileSystem, newFileMap, previousMap)
            val value = watcher(wrapperFS)
            return FileSystemWatchGeneral(
                fileSystem,
                true,
                this.watchFilter,
                wrapperFS.lock.withLock {
                    newFileMap.mapValues { (_, entry) ->
                        val (path, fs, future) = entry
                        future.currentValue?.optional?.let { file ->
                            FileWatch(
                                path,
                                fs,
                                file,
                                this.errorSensitivity
                            )
                        } ?: FileWatch(fs, path, this.errorSensitivity)
                    }
                },
                this.errorSensitivity
            ) to value
        }
    }

    override fun <T> watchFlat(
        noChangeValue: T,
        watcher: (FileSystem) -> Future<T>
    ): Future<Pair<FileSystemWatch, T>> {
        return this.watchFlat(noChangeValue, fileSystem, watcher)
    }

    fun <T> watchFlat(
        noChangeValue: T, fileSystem: FileSystem, watcher: (FileSystem) -> Future<T>
    ): Future<Pair<FileSystemWatch, T>> {
        // Nothing watched has changed: re-arm the existing watches without running the watcher
        if (watches.isNotEmpty() && watches.none { it.value.changed }) {
            return Future(
                FileSystemWatchGeneral(
                    fileSystem,
                    false,
                    watchFilter,
                    watches.mapValues { it.value.watch(fileSystem) },
                    this.errorSensitivity
                ) to noChangeValue)
        } else {
            val newFileMap = mutableMapOf<Path, Triple<Path, FileSystem, Future<Try<File>>>>()
            val previousMap = watches.mapValues { it.value.getFile() }.filter { it.value.bool }
            val wrapperFS = LoggingFileSystem(fileSystem, newFileMap, previousMap)
            // The watch map is built only after the watcher's future completes, so files read at
            // any point before then are included.
            return watcher(wrapperFS).map { result ->
                FileSystemWatchGeneral(
                    fileSystem,
                    true,
                    watchFilter,
                    wrapperFS.lock.withLock {
                        newFileMap.mapValues { (_, entry) ->
                            val (path, fs, future) = entry
                            future.currentValue?.optional?.let { file ->
                                FileWatch(
                                    path,
                                    fs,
                                    file,
                                    this.errorSensitivity
                                )
                            } ?: FileWatch(fs, path, this.errorSensitivity)
                        }
                    },
                    this.errorSensitivity
                ) to result
            }
        }
    }

    // Records every file the watcher reads, reusing files loaded by the previous watch
    private inner class LoggingFileSystem(
        val fileSystem: FileSystem,
        val newFileMap: MutableMap<Path, Triple<Path, FileSystem, Future<Try<File>>>>,
        private val previousFileMap: Map<Path, Try<File>>
    ) : FileSystem {
        /**
         * Shared with the snapshot in watch and watchFlat, so recording in fileAt and the final
         * copy of newFileMap never overlap.
         */
        val lock = ReentrantLock()

        override fun fileAt(path: Path): Future<Try<File>> {
            // Joining with root and normalizing makes different spellings of one file share a key.
            // For example, "a/../b" and "b" both map to root/b, and a later read of the same file
            // overwrites the earlier entry.
            val normalized = this.fileSystem.root.join(path).normalized()
            // A null filter records every path. Paths the filter rejects are read straight through
            // and never watched, so changes to them cause no rerun.
            return if (this@FileSystemWatchGeneral.watchFilter?.let { it(normalized.toString()) } != false) {
                val future = this.lock.withLock {
                    previousFileMap[normalized]?.let { Future(it) }
                } ?: this.fileSystem.fileAt(path)
                this.lock.withLock {
                    // Reused previous files are recorded too, so they stay watched in the next
                    // instance.
                    newFileMap[normalized] = Triple(path, this.fileSystem, future)
                }
                future
            } else {
                fileSystem.fileAt(path)
            }
        }

        /**
         * Watching, existence checks and modification times pass straight through and are never
         * recorded.
         */
        override fun watch(path: Path): Observable<Try<File>> {
            return this.fileSystem.watch(path)
        }

        override fun exists(path: Path): Future<Boolean> {
            return this.fileSystem.exists(path)
        }

        override fun lastModified(path: Path): Future<Try<Long>> {
            return this.fileSystem.lastModified(path)
        }

        override val root: Path
            get() {
                return this.fileSystem.root
            }
    }
}
