/*
 * Defines the FileSystem contract and the extension helpers around it. The helpers wrap a
 * filesystem for sub-paths or indexing, read text, build watches, poll a file on a thread, and
 * construct concrete filesystems through companion create functions.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try
import co.evrivik.async.flatMapTry
import co.evrivik.async.threadSleep

interface FileSystem {
    val root: Path
    fun fileAt(path: Path): Future<Try<File>>
    fun watch(path: Path): Observable<Try<File>>
    fun exists(path: Path): Future<Boolean>
    fun lastModified(path: Path): Future<Try<Long>>
}

fun FileSystem.subSystem(root: Path): FileSystem = FileSubSystem(this, root)

/**
 * For a receiver typed as WriteableFileSystem, this overload keeps the writeable type in the
 * result.
 */
fun WriteableFileSystem.subSystem(root: Path): WriteableFileSystem = WriteableFileSubSystem(this, root)

/**
 * The default reload interval is 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
 */
fun FileSystem.indexed(indexReloadIntervalMs: Int = 60 * 60 * 1000): FileSystem = IndexedFileSystem(this, indexReloadIntervalMs)

fun WriteableFileSystem.indexed(indexReloadIntervalMs: Int = 60 * 60 * 1000): WriteableFileSystem = IndexedWriteableFileSystem(this, indexReloadIntervalMs)

/**
 * Chains readAllText onto the File that fileAt resolves, giving one Future for the lookup plus the
 * read.
 */
fun FileSystem.textAt(path: Path): Future<Try<String>> = fileAt(path).flatMapTry { file ->
    file.readAllText()
}

/**
 * InternalFileSystem receivers get FileSystemWatchInternal, which is not given errorSensitivity,
 * so that argument only affects other filesystems.
 */
fun FileSystem.watch(watchFilter: ((filename: String) -> Boolean)? = null, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM): FileSystemWatch {
    if (this is InternalFileSystem) {
        return FileSystemWatchInternal(this, watchFilter)
    } else {
        return FileSystemWatchGeneral(this, watchFilter, errorSensitivity)
    }
}

fun FileSystem.watcher(watchFilter: ((filename: String) -> Boolean)? = null, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM): FileSystemWatcher {
    return FileSystemWatcher(this, watchFilter, errorSensitivity)
}

fun File.watch(errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM) = FileWatch(this, errorSensitivity)

fun FileSystem.fileWatch(path: Path, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM) = FileWatch(path, this, errorSensitivity)

/**
 * The String overloads only wrap the text in Path before building the same FileWatch or
 * FileWatcher.
 */
fun FileSystem.fileWatch(path: String, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM) = FileWatch(Path(path), this, errorSensitivity)

fun File.watcher(errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM) = FileWatcher(this, errorSensitivity)

fun FileSystem.fileWatcher(path: Path, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM) = FileWatcher(path, this, errorSensitivity)

fun FileSystem.fileWatcher(path: String, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM) = FileWatcher(Path(path), this, errorSensitivity)

/**
 * Polls the file at [path] every [intervalMs] until [filesystem] returns null
 * or [watcher] returns false for a changed file.
 */
fun watchByPolling(
    filesystem: () -> FileSystem?,
    path: Path,
    watcher: (Try<File>) -> Boolean,
    intervalMs: Long = 1000L
): Unit {
    // If the filesystem is null at the start, the function returns before any FileWatch is
    // created.
    var fileWatch = filesystem()?.let { FileWatch(path, it) } ?: return
    while (true) {
        // The filesystem is fetched again on every pass, so the supplier can end polling at any
        // time by returning null.
        val fs = filesystem() ?: return
        // changed is read before this pass's watch call, so a change detected by
        // fileWatch.watch(fs) is reported on the next pass, one interval later.
        if (fileWatch.changed) {
            if (!watcher(fileWatch.getFile())) {
                return
            }
        }
        // The FileWatch returned by watch replaces the current one for the next check.
        fileWatch = fileWatch.watch(fs)
        threadSleep(intervalMs.toInt())
    }
}

/**
 * These are declared on the companion objects so callers write calls like
 * ResourceFileSystem.create(...); each one forwards its arguments to the constructor.
 */
@Suppress("FunctionName")
fun ResourceFileSystem.Companion.create(context: ApplicationContext) = ResourceFileSystem(context)

@Suppress("FunctionName")
fun ResourceFileSystem.Companion.create(context: ApplicationContext, root: Path) = ResourceFileSystem(context, root)

@Suppress("FunctionName")
fun DeviceFileSystem.Companion.create(root: Path) = DeviceFileSystem(root)

@Suppress("FunctionName")
fun NetworkFileSystem.Companion.create(serverUrl: String) = NetworkFileSystem(serverUrl)

@Suppress("FunctionName")
fun NetworkFileSystem.Companion.create(serverUrl: String, disableCache: Boolean) = NetworkFileSystem(serverUrl, disableCache)

/**
 * root is passed by name so that disableCache keeps its constructor default.
 */
@Suppress("FunctionName")
fun NetworkFileSystem.Companion.create(serverUrl: String, root: Path) = NetworkFileSystem(serverUrl, root = root)

@Suppress("FunctionName")
fun NetworkFileSystem.Companion.create(serverUrl: String, disableCache: Boolean, root: Path) = NetworkFileSystem(serverUrl, disableCache, root)

@Suppress("FunctionName")
fun WriteableNetworkFileSystem.Companion.create(serverUrl: String) = WriteableNetworkFileSystem(serverUrl)

@Suppress("FunctionName")
fun WriteableNetworkFileSystem.Companion.create(serverUrl: String, disableCache: Boolean) = WriteableNetworkFileSystem(serverUrl, disableCache)

@Suppress("FunctionName")
fun WriteableNetworkFileSystem.Companion.create(serverUrl: String, root: Path) = WriteableNetworkFileSystem(serverUrl, root = root)

@Suppress("FunctionName")
fun WriteableNetworkFileSystem.Companion.create(serverUrl: String, disableCache: Boolean, root: Path) = WriteableNetworkFileSystem(serverUrl, disableCache, root)
