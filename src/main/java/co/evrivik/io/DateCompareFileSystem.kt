/*
 * Presents two file systems as one. Reads compare both sides' modification times and prefer the
 * newer copy, falling back to the other side when that read fails; existence checks try the first
 * side, then the second, while watching follows only the first.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.all
import co.evrivik.async.orTryFlat
import co.evrivik.async.Observable
import co.evrivik.functional.Try
import co.evrivik.functional.matchCombinations

class DateCompareFileSystem(private val firstFs: FileSystem, private val secondFs: FileSystem) : FileSystem {

    override val root = Path("")

    // Reads from whichever file system has the newer copy and falls back to the other one on error.
    override fun fileAt(path: Path): Future<Try<File>> {

        val firstModified = firstFs.lastModified(path)
        val secondModified = secondFs.lastModified(path)

        // A missing timestamp counts as 0, and ties go to the first side; for example, with the
        // first missing and the second at 5, the second side is read first.
        return Future.all(firstModified, secondModified).flatMap { (firstTimestamp, secondTimestamp) ->
            if ((firstTimestamp.optional ?: 0L) >= (secondTimestamp.optional ?: 0L)) {
                firstFs.fileAt(path).orTryFlat { secondFs.fileAt(path) }
            } else {
                secondFs.fileAt(path).orTryFlat { firstFs.fileAt(path) }
            }
        }
    }

    /**
     * Changes made only in the second file system are not reported here.
     */
    override fun watch(path: Path): Observable<Try<File>> = firstFs.watch(path)

    override fun exists(path: Path) = firstFs.exists(path).flatMap {
        // The second side is asked only when the first says false.
        if (!it) secondFs.exists(path) else Future(true)
    }

    // The newest timestamp of the two; an error only when both lookups fail.
    override fun lastModified(path: Path): Future<Try<Long>> {
        val first = firstFs.lastModified(path)
        val second = secondFs.lastModified(path)
        return Future.all(first, second).map {
            it.matchCombinations(
                { a, b ->
                    Try.success(maxOf(a, b))
                }, { a, _ -> Try.success(a) }, { _, b -> Try.success(b) },
                { e, _ -> e })
        }
    }
}
