/*
 * Declares a watch contract whose every call returns a next FileSystemWatch paired with a value.
 */
package co.evrivik.io

import co.evrivik.async.Future

interface FileSystemWatch {
    val changed: Boolean
    fun <T> watch(noChangeValue: T, fileSystem: FileSystem, watcher: (FileSystem) -> T): Pair<FileSystemWatch, T>
    fun <T> watch(noChangeValue: T, watcher: (FileSystem) -> T): Pair<FileSystemWatch, T>
    /**
     * Watcher returns a Future, so the pair also comes wrapped in a Future.
     */
    fun <T> watchFlat(noChangeValue: T, watcher: (FileSystem) -> Future<T>): Future<Pair<FileSystemWatch, T>>
}
