/*
 * Serves reads, writes and watches from a development server, with every result wrapped in
 * futures. The public constructors look up the server once and wrap it as a writeable network file
 * system at the server's own root. From that they derive a read view, which is a
 * FallbackFileSystem over one sub-system per resource directory joined with root, in directory
 * order. Reads, existence checks and single-path watches go through the read view, while writes
 * and set watches go through the server-root view. When no server was found, calls resolve to an
 * error, false or an empty set instead of throwing.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try
import co.evrivik.logging.Logger
import co.evrivik.logging.debug
import co.evrivik.logging.error

// File system served by a development server, looking up files in each resource directory in turn
class DevelopmentFileSystem private constructor(
    private val rootNetworkFileSystem: Future<WriteableNetworkFileSystem?>,
    private val networkFileSystem: Future<out FileSystem?>,
    override val root: Path,
    private val resourceDirs: Array<String>) : FileSystem, InternalFileSystem, WriteableFileSystem {

    /**
     * Converts the list to an array and delegates, so the same port default applies.
     */
    constructor(root: Path, resourceDirsOverride: List<String>, port: String = "8000")
            : this(root, resourceDirsOverride.toTypedArray(), port)

    /**
     * A null override falls back to developmentResourceDirs(); whether a server was found is
     * logged once, here.
     */
    constructor(root: Path = Path(""), resourceDirsOverride: Array<String>? = null, port: String = "8000")
            : this(
                developmentServer(port).map {
                    if (it != null) {
                        Logger.debug("Found development server at $it")
                        // The write view is rooted at the server's empty path, so writeFile paths
                        // are prefixed with neither root nor a resource directory.
                        WriteableNetworkFileSystem(it, root=Path(""))
                    } else {
                        Logger.error("No development server found!")
                        null
                    }
                },
                root, resourceDirsOverride ?: developmentResourceDirs())

    /**
     * For each directory "res", the sub-system is at Path("res").join(root), built only after the
     * server future resolves.
     */
    private constructor(rootNetworkFileSystem: Future<WriteableNetworkFileSystem?>, root: Path, resourceDirs: Array<String>)
            : this(rootNetworkFileSystem, rootNetworkFileSystem.map { networkFileSystem -> networkFileSystem?.let { networkFileSystem ->
                FallbackFileSystem(resourceDirs.map { resource ->
                    networkFileSystem.subSystem(Path(resource).join(root))
                })
            } }, root, resourceDirs)

    /**
     * A sub-system reuses the parent's write view and resource directories. It narrows the read
     * view by subRoot and appends subRoot to root.
     */
    private constructor(subRoot: Path, parent: DevelopmentFileSystem)
            : this(parent.rootNetworkFileSystem, parent.networkFileSystem.map { it?.subSystem(subRoot) }, parent.root.join(subRoot), parent.resourceDirs)

    override fun writeFile(path: Path, bytes: ByteArray, lastModified: Long?)
        = rootNetworkFileSystem.flatMap {it?.writeFile(path, bytes, lastModified) ?: Future(Try.error("No server to write $path to"))}

    override fun fileAt(path: Path)
        = networkFileSystem.flatMap {it?.fileAt(path) ?: Future(Try.error("No development server"))}

    /**
     * Events from the server watch are forwarded as they come, and end is called when its last
     * event resolves. With no server, one error is fired and the stream ends.
     */
    override fun watch(path: Path): Observable<Try<File>> = Observable { fire, end ->
        networkFileSystem.map {
            if (it != null) {
                val observable = it.watch(path)
                observable.subscribe(fire)
                observable.last.map { end() }
            } else {
                fire(Try.error("No development server to watch"))
                end()
                Unit
            }
        }
    }

    override fun exists(path: Path)
        = networkFileSystem.flatMap {it?.exists(path) ?: Future(false)}

    override fun lastModified(path: Path)
        = networkFileSystem.flatMap {
            it?.lastModified(path) ?: Future(Try.error("No development server available when checking path $path"))
        }

    /**
     * Each watched path is requested under every resource directory, and each reported change is
     * given without the prefix of the resource directory it lies in.
     */
    override fun watch(watchPaths: Set<String>)
        = rootNetworkFileSystem.flatMap { it?.watch(resourceDirs.flatMap { resource ->
            watchPaths.map { Path(resource).join(it).toString() }
        }.toSet()) ?: Future(setOf<String>()) }.map { changed ->
            resourceDirs.flatMap { resource ->
                val prefix = Path(resource).join("").toString()
                // Only changes under this directory's prefix are kept, with the prefix stripped.
                // The same file reported under two directories collapses into one entry through
                // toSet.
                changed.filter { it.startsWith(prefix) }.map { path ->
                    path.removePrefix(prefix)
                }
            }.toSet()
        }

}
