/*
 * Reruns a watcher function only after a file it read is reported changed. Each run goes through
 * LoggingFileSystem, which reuses lookup futures of unchanged paths and logs each lookup into a
 * fresh map. That map becomes the watched set of a new immutable instance, which the caller must
 * keep for the next call.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.async.ReentrantLock
import co.evrivik.functional.Try

/**
 * INTERNAL Use Only
 * [FileSystemWatch] implementation
 */
class FileSystemWatchInternal private constructor(val fileSystem : InternalFileSystem,
                                                  override val changed : Boolean,
                                                  internal val watchFilter : ((String) -> Boolean)?,
                                                  private val watched : Map<Path, Future<Try<File>>>,
                                                  private val changedSet : Future<Set<String>>?) : FileSystemWatch {

    /**
     * Starts with nothing watched and no changed-path future, so the first watch call always runs
     * the watcher.
     */
    constructor(fileSystem : InternalFileSystem,
                watchFilter : ((String) -> Boolean)? = null) : this(fileSystem, false, watchFilter, mapOf(), null)

    override fun <T> watch(noChangeValue: T, watcher: (FileSystem) -> T): Pair<FileSystemWatch, T> {
        // Reuses the pending changed-path future, or opens one over the watched path strings; with
        // nothing watched it stays null, which forces a rerun.
        val cachedChangedSet = this.changedSet ?: watched.takeIf {
            it.isNotEmpty()
        }?.let {
            fileSystem.watch(it.keys.map {
                it.toString()
            }.toSet())
        }

        // Nothing reported as changed (or not known yet): keep the previous results
        if (cachedChangedSet != null && cachedChangedSet.currentValue?.isEmpty() != false) {
            return Pair(FileSystemWatchInternal(fileSystem, false, watchFilter, watched, cachedChangedSet), noChangeValue)
        }

        val newFileMap = mutableMapOf<Path, Triple<Path, FileSystem, Future<Try<File>>>>()

        // Changed paths are dropped so they load afresh: with watched {a, b} and changed {b}, a's
        // old future is reused and b is read again.
        val fileMapSubset = watched.filterKeys {
            val set = cachedChangedSet?.currentValue
            set == null || !set.contains(it.toString())
        }

        val loggingFileSystem = LoggingFileSystem(fileSystem, newFileMap, fileMapSubset)
        val result = watcher(loggingFileSystem)

        return loggingFileSystem.lock.withLock {
            newFileMap.mapValues {
                it.value.third
            }
        }.let {
            // changedSet is left null so the next call opens a fresh watch over exactly the paths
            // this run read.
            Pair(FileSystemWatchInternal(fileSystem, true, watchFilter, it, null), result)
        }
    }

    /**
     * The passed file system is ignored; the watcher runs against this instance's own file system.
     */
    override fun <T> watch(noChangeValue: T, fileSystem: FileSystem, watcher: (FileSystem) -> T): Pair<FileSystemWatch, T> {
        return watch(noChangeValue, watcher)
    }

    /**
     * Unlike the synchronous watch, the watcher always runs, and the new instance's changed-path
     * future opens once the watcher's future completes.
     */
    private fun <T> watch(changedSet : Set<String>,
                          watcher: (FileSystem) -> Future<T>): Future<Pair<FileSystemWatch, T>> {
        val newFileMap = mutableMapOf<Path, Triple<Path, FileSystem, Future<Try<File>>>>()

        val fileMapSubset = watched.filterKeys {
            !changedSet.contains(it.toString())
        }

        val loggingFileSystem = LoggingFileSystem(fileSystem, newFileMap, fileMapSubset)
        return watcher(loggingFileSystem).map { result ->
            loggingFileSystem.lock.withLock {
                newFileMap.mapValues {
                    it.value.third
                }
            }.let {
                Pair(
                        FileSystemWatchInternal(fileSystem, true, watchFilter, it,
                                it.takeIf {
                                    it.isNotEmpty()
                                }?.let {
                                    fileSystem.watch(it.keys.map {
                                        it.toString()
                                    }.toSet())
                                }), result)
            }
        }
    }

    override fun <T> watchFlat(noChangeValue: T,
                               watcher: (FileSystem) -> Future<T>): Future<Pair<FileSystemWatch, T>> {
        // Waits for the pending changed set before rerunning; with none, an empty set means every
        // previously watched future is reused.
        return (changedSet?.flatMap {
            watch(it, watcher)
        } ?: watch(setOf(), watcher))
    }

    inner class LoggingFileSystem(val fileSystem: FileSystem,
                                  val newFileMap : MutableMap<Path, Triple<Path, FileSystem, Future<Try<File>>>>,
                                  private val previousFileMap : Map<Path, Future<Try<File>>>) : FileSystem {
        override val root: Path
            get() = fileSystem.root

        val lock = ReentrantLock()

        override fun fileAt(path: Path): Future<Try<File>> {
            // Keys are rooted and normalized; their toString form is what changed-path sets are
            // matched against.
            val normalizedPath = fileSystem.root.join(path).normalized()

            // A null filter logs every path; only a false result skips logging, so that path never
            // causes a rerun.
            if (this@FileSystemWatchInternal.watchFilter?.invoke(normalizedPath.toString()) == false) {
                return fileSystem.fileAt(path)
            }

            var result = lock.withLock {
                previousFileMap[normalizedPath]
            }

            if (result == null) {
                result = fileSystem.fileAt(path)
            }

            lock.withLock {
                newFileMap[normalizedPath] = Triple(path, fileSystem, result)
            }

            return result
        }

        /**
         * The remaining methods pass straight through and log nothing, so only files read via
         * fileAt are watched.
         */
        override fun watch(path: Path): Observable<Try<File>> {
            return fileSystem.watch(path)
        }

        override fun exists(path: Path): Future<Boolean> {
            return fileSystem.exists(path)
        }

        override fun lastModified(path: Path): Future<Try<Long>> {
            return fileSystem.lastModified(path)
        }
    }
}
