/*
 * Serves read-only files from the app's bundled assets, with each path resolved under root. Every
 * lookup reads the whole asset into memory. All modification times come from one shared install
 * timestamp.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.Observable
import co.evrivik.functional.Try

class ResourceFileSystem(context: ApplicationContext, override val root: Path = Path("")): FileSystem {
    private val assets = context.context.assets

    // Bundled assets carry no dates of their own, so the APK's modification time stands in for all of them
    private val appInstallDate: Try<Long> = Try {
        val pm = context.context.packageManager
        java.io.File(pm.getApplicationInfo(context.context.packageName, 0).sourceDir).lastModified()
    }

    override fun fileAt(path: Path): Future<Try<File>> = Future.async {
        Try {
            val stream = assets.open(root.join(path).toString())
            // StreamingFile copies the stream's bytes when it is built, so the stream can be
            // closed next. A missing asset makes open throw, which becomes a Try error.
            val file = StreamingFile(path, this@ResourceFileSystem, stream)
            stream.close()
            file
        }
    }

    override fun watch(path: Path): Observable<Try<File>> = Observable(fileAt(path))

    /**
     * Tests existence by loading the whole asset, and any failure counts as absent.
     */
    override fun exists(path: Path): Future<Boolean> = fileAt(path).map {
        when(it) {
            is Try.Value -> true
            is Try.Error -> false
        }
    }

    /**
     * Every path gets the same APK timestamp.
     */
    override fun lastModified(path: Path): Future<Try<Long>> = Future(appInstallDate)

    companion object
}
