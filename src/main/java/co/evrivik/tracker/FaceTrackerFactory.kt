/*
 * Builds a PersistentFaceTracker asynchronously, with a Try that carries any creation failure.
 */
package co.evrivik.tracker

import co.evrivik.async.Future
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.system.OpenGLContext

internal interface FaceTrackerFactory {
    fun create(fileSystem: FileSystem, context: OpenGLContext): Future<Try<PersistentFaceTracker>>
}
