package co.evrivik.io

import co.evrivik.async.AtomicReference
import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.async.all
import co.evrivik.async.mapTry
import co.evrivik.async.orTryFlat
import co.evrivik.functional.Try
import co.evrivik.functional.matchCombinations
import co.evrivik.logging.logWarning
import co.evrivik.system.timeMillis

import kotlin.math.max
import kotlin.time.Duration.Companion.hours

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/**
 * FileSystem wrapper that caches files after they are obtained from a delegate FileSystem. This
 * allows us to detect file updates.
 */
class CachingFileSystem(
  private val baseFileSystem: FileSystem,
  private val cachingFileSystem: WriteableFileSystem,
  private val updateCheckInterval: Long = 1.hours.inWholeMilliseconds,
) : FileSystem {
  private class LastModifiedCheck(val checkedTime: Long, val lastModified: Long)

  private val lastModifiedCheckCache =
    AtomicReference<PersistentMap<String, LastModifiedCheck>>(persistentMapOf())

  override val root = Path("")

  private fun cacheFile(file: File): File {
    // Store a copy in the caching file system in the background; the file itself is returned at once.
    file.readAllBytes().mapTry { bytes ->
      cachingFileSystem
        .writeFile(file.path, bytes)
        .logWarning("Error caching file ${file.path}")
    }
    /**
     * The write may still be pending, and its failure is only logged.
     */
    return file
  }

  private fun FileSystem.fileAtAndCache(path: Path): Future<Try<File>> =
    fileAt(path).mapTry { cacheFile(it) }

  override fun fileAt(path: Path): Future<Try<File>> {
    val lastModifiedCheck = lastModifiedCheckCache.get()[path.toString()]
    // If we've checked the last modified date of the file recently enough
    if (
      lastModifiedCheck != null &&
        timeMillis - lastModifiedCheck.checkedTime <= updateCheckInterval
    ) {
      // Return the cached file, and load it from the base file system if it isn't present.
      return cachingFileSystem.fileAt(path) orTryFlat { baseFileSystem.fileAtAndCache(path) }
    }
    val cachedLastModified = cachingFileSystem.lastModified(path)
    val baseLastModified = baseFileSystem.lastModified(path)
    // Both timestamps are fetched. The base time is recorded when known, with the cached one as
    // fallback, so a missing base file still gets a check entry.
    return Future.all(baseLastModified, cachedLastModified).flatMap {
      (baseTimestamp, cacheTimestamp) ->
      val lastModTime = (baseTimestamp.optional ?: cacheTimestamp.optional)
      // With no timestamp, nothing is recorded, so the next call checks again.
      if (lastModTime != null) {
        lastModifiedCheckCache.getAndUpdate {
          it.put(path.toString(), LastModifiedCheck(timeMillis, lastModTime))
        }
      }
      // Return the cached version, if it is at least as new as the base version
      if (
        (baseTimestamp.optional ?: 0) <= (cacheTimestamp.optional ?: 0) &&
          cacheTimestamp !is Try.Error
      ) {
        // A missing timestamp counts as 0, so the cache wins when the base has none, unless the
        // cache lookup itself failed.
        cachingFileSystem.fileAt(path) orTryFlat { baseFileSystem.fileAtAndCache(path) }
      } else {
        // Otherwise reload the base version (this will also cache it)
        baseFileSystem.fileAtAndCache(path)
      }
    }
  }

  override fun watch(path: Path): Observable<Try<File>> {
    // Watched files bypass the cache and are not stored.
    return baseFileSystem.watch(path)
  }

  override fun exists(path: Path): Future<Boolean> {
    // The cache answers first, so a file still cached reports true even after leaving the base.
    return cachingFileSystem.exists(path).flatMap {
      if (!it) {
        baseFileSystem.exists(path)
      } else {
        Future(true)
      }
    }
  }

  override fun lastModified(path: Path): Future<Try<Long>> {
    val lastModifiedCheck = lastModifiedCheckCache.get()[path.toString()]
    if (
      lastModifiedCheck != null &&
        timeMillis - lastModifiedCheck.checkedTime <= updateCheckInterval
    ) {
      // With the default interval of 3,600,000 ms, a check made at time t is reused until t +
      // 3,600,000 without querying either file system.
      return Future(Try.success(lastModifiedCheck.lastModified))
    }
    val cachedLastModified = cachingFileSystem.lastModified(path)
    val baseLastModified = baseFileSystem.lastModified(path)
    // Both known gives the newer; one known gives that one; when neither is known, the base error
    // is returned.
    return Future.all(baseLastModified, cachedLastModified).map { timestamps ->
      timestamps.matchCombinations(
          { base, cached -> Try.success(max(base, cached)) },
          { base, _ -> Try.success(base) },
          { _, cached -> Try.success(cached) },
          { e, _ -> e },
        )
        .also {
          // A base newer than the cache records no check, so the next read compares and fetches it.
          if ((timestamps._0.optional ?: 0) > (timestamps._1.optional ?: 0)) return@also
          it.optional?.let { lastModified ->
            lastModifiedCheckCache.getAndUpdate {
              it.put(path.toString(), LastModifiedCheck(timeMillis, lastModified))
            }
          }
        }
    }
  }
}
