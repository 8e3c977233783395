/*
 * Sits in front of another file system and remembers the future each exists and lastModified call
 * returned, per path, so repeated questions about the same path reuse one answer. Reads and
 * watches pass straight through and are never cached. Each cache lookup first checks how long ago
 * the index was last cleared; once more than indexReloadIntervalMs has passed, both indexes are
 * emptied together. An answer can therefore be stale for up to that interval after the base
 * changes.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try
import co.evrivik.system.timeMillis

/**
 * Keeps an index of what [baseFileSystem] answered for exists and lastModified, and reloads it
 * once indexReloadIntervalMs has passed. Reads and watches go to the base.
 */
open class IndexedFileSystem<T : FileSystem>(protected val baseFileSystem: T, private val indexReloadIntervalMs: Int) : FileSystem {
    private val existsIndex = HashMap<Path, Future<Boolean>>()
    private val lastModifiedIndex = HashMap<Path, Future<Try<Long>>>()
    private var indexLoadedAt = timeMillis

    override val root: Path
        get() = baseFileSystem.root

    override fun fileAt(path: Path): Future<Try<File>> = baseFileSystem.fileAt(path)

    override fun watch(path: Path): Observable<Try<File>> = baseFileSystem.watch(path)

    override fun exists(path: Path): Future<Boolean> = indexed(existsIndex, path) { baseFileSystem.exists(path) }

    override fun lastModified(path: Path): Future<Try<Long>> = indexed(lastModifiedIndex, path) { baseFileSystem.lastModified(path) }

    /**
     * Synchronized so the age check, the clearing and getOrPut happen as one step; load is also
     * called while the lock is held.
     */
    @Synchronized
    private fun <V> indexed(index: HashMap<Path, V>, path: Path, load: () -> V): V {
        // The comparison is strict, so an interval of 0 clears only after at least one tick of
        // timeMillis has passed: two calls in the same millisecond still share an entry.
        if (timeMillis - indexLoadedAt > indexReloadIntervalMs) {
            existsIndex.clear()
            lastModifiedIndex.clear()
            indexLoadedAt = timeMillis
        }
        // The future itself is stored, so callers that ask while it is still pending share it.
        return index.getOrPut(path, load)
    }
}
