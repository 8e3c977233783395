/*
 * Combines a list of child filesystems into one FileSystem and consults them in list order. fileAt
 * and exists query the children one after another through chained futures and stop once a child
 * succeeds. lastModified queries every child at once and keeps the newest timestamp. watch merges
 * all child streams, picks the first success and drops repeats.
 */
package co.evrivik.io

import co.evrivik.async.AtomicReference
import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try

class FallbackFileSystem(private val filesystems: List<FileSystem>): FileSystem {

    override val root: Path get() {
        return filesystems.firstOrNull()?.root ?: Path("")
    }

    constructor(vararg filesystems: FileSystem): this(filesystems.toList())

    override fun fileAt(path: Path): Future<Try<File>> {
        // The seed error is what an empty list returns. Each step calls fs.fileAt only if every
        // earlier child gave an error, so with children [a, b, c] where a succeeds, b and c are
        // never asked.
        return filesystems.fold(
            Future(Try.error("No available filesystems")),
            { memo, fs ->
                memo.flatMap {result ->
                    when(result) {
                        is Try.Value -> Future(result)
                        is Try.Error -> fs.fileAt(path)
                    }
                }
            }
        )
    }

    override fun watch(path: Path): Observable<Try<File>> {
        // Watches all child filesystems, picks the first available file and
        // only emits it when it differs from the previous result

        val lastResult = AtomicReference<Try<File>?>(null)

        return Observable.all(filesystems.map {it.watch(path)})
            .map { results ->
                results.filter { it is Try.Value }.let {
                    // Children yielding [Error, Value(f1), Value(f2)] produce f1.
                    when (it.isEmpty()) {
                        true -> Try.error("The file $path cannot be watched on any of the child filesystems")
                        else -> it[0]
                    }
                }
            }
            .filter { result ->
                val last = lastResult.get()
                lastResult.set(result)
                // The first emission always passes because lastResult starts null. After that, a
                // result equal to the previous one is dropped.
                result != last
            }
    }

    override fun exists(path: Path): Future<Boolean> {
        // Starting from false means an empty list reports not found. Once a child answers true,
        // later children are skipped and true passes through.
        return filesystems.fold(
            Future(false),
            {memo, fs ->
                memo.flatMap {exists ->
                    if (!exists) {
                        fs.exists(path)
                    } else {
                        Future(true)
                    }
                }
            }
        )
    }

    override fun lastModified(path: Path): Future<Try<Long>> {
        return Future.all(
            filesystems.map {
                it.lastModified(path)
            }
        ).map {
            try {
                // Failures are ignored when any child succeeds, so [Value(100), Error, Value(250)]
                // gives 250. With no successes, including an empty list, the joined error texts
                // become a Try.Error.
                val value = it.filterIsInstance<Try.Value<Long>>().map {it.value}.maxOrNull() ?: throw IllegalStateException("Failed to load $path from all file systems with ${it.filterIsInstance<Try.Error>().joinToString { it.error.toString() } }")
                Try.Value(value)
            } catch (e: Exception) {
                Try.Error(e)
            }
        }
    }
}
