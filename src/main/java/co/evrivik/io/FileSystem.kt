package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try

interface FileSystem {
    val root: Path
    /**
     * Failures come back inside Try; exists gives only a plain Boolean.
     */
    fun fileAt(path: Path): Future<Try<File>>
    fun watch(path: Path): Observable<Try<File>>
    fun exists(path: Path): Future<Boolean>
    fun lastModified(path: Path): Future<Try<Long>>
}
