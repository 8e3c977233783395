/*
 * Forwards each FileSystem call to a parent after prefixing the path with newRoot, so callers pass
 * paths relative to that prefix.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try

// Represents a subsystem starting at a specific path of parent
open class FileSubSystem<T: FileSystem>(
    protected val parent: T,
    protected val newRoot: Path,
): FileSystem {
    override fun fileAt(path: Path): Future<Try<File>> {
        return parent.fileAt(newRoot.join(path))
    }

    override fun watch(path: Path): Observable<Try<File>> {
        return parent.watch(newRoot.join(path))
    }

    override fun exists(path: Path): Future<Boolean> {
        return parent.exists(newRoot.join(path))
    }

    override fun lastModified(path: Path): Future<Try<Long>> {
        return parent.lastModified(newRoot.join(path))
    }

    /**
     * root joins newRoot onto the parent's root, while the forwarded calls pass newRoot.join(path)
     * without the parent's root.
     */
    override val root: Path
        get() = parent.root.join(newRoot)
}
