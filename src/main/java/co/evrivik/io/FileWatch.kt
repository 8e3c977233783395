/*
 * Wraps a FileWatchAsync future in a synchronous handle to one file. Reads never block: getFile
 * and watch consult the future's current value and fall back to the known file, or a timeout
 * error, until it completes. Each watch call returns a new handle, so callers replace their handle
 * with it.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.functional.Try

/**
 * Handle to a watched file backed by a [FileWatchAsync].
 *
 * Use the [changed] property for a simple test to determine whether a
 * change has occurred. If so [watch] to renew your handle to the file.
 */
class FileWatch private constructor(val path: Path,
                                    val changed: Boolean,
                                    val fileSystem: FileSystem,
                                    private val file : Try<File>?,
                                    private val fileWatchAsync : Future<FileWatchAsync>) {
    /**
     * Starts from a file already in hand, so getFile succeeds at once while the async watch
     * starts.
     */
    constructor(file : File,
                errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM,
                watchContents : Boolean = false) : this(file.path,
                                                        false,
                                                        file.fileSystem,
                                                        Try.success(file),
                                                        FileWatchAsync(file, errorSensitivity, watchContents).watch())
    constructor(path : Path,
                fileSystem: FileSystem,
                file : File,
                errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM,
                watchContents : Boolean = false) : this(path,
                                                        false,
                                                        fileSystem,
                                                        Try.success(file),
                                                        FileWatchAsync(path, fileSystem, file, errorSensitivity, watchContents).watch())
    /**
     * Here the FileWatchAsync is wrapped in Future as is, not passed through its watch method, and
     * no file is known up front.
     */
    constructor(path : Path,
                fileSystem: FileSystem,
                errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM,
                watchContents : Boolean = false) : this(path,
                                                        false,
                                                        fileSystem,
                                                        null,
                                                        Future(FileWatchAsync(path, fileSystem, errorSensitivity, watchContents)))
    constructor(fileSystem : FileSystem,
                path : Path,
                errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM,
                watchContents : Boolean = false) : this(path,
                                                        false,
                                                        fileSystem,
                                                        null,
                                                        FileWatchAsync(fileSystem, path, errorSensitivity, watchContents).watch())

    /**
     * Prefers the file given at construction, then the async watch's file once its future is done;
     * otherwise it returns the shared timeout error.
     */
    fun getFile() : Try<File> {
        return file ?: (fileWatchAsync.currentValue?.let {
            it.getFile()
        } ?: timeOut)
    }

    /**
     * Once the future is done, the new handle carries its changed flag and file and a follow-up
     * watch on the given file system; before that it keeps this file and future with changed
     * false.
     */
    fun watch(fileSystem: FileSystem = this.fileSystem) : FileWatch {
        return fileWatchAsync.currentValue?.let {
            FileWatch(path, it.changed, fileSystem, it.getFile(), it.watch(fileSystem))
        } ?: FileWatch(path, false, fileSystem, this.file, fileWatchAsync)
    }

    private companion object {
        /**
         * One error value shared by every handle still waiting on its async watch.
         */
        val timeOut = Try.error<File>("Request timed out")
    }
}
