/*
 * Holds a PersistentFaceTracker that is replaced after every frame. Each track call runs the
 * current tracker, stores the tracker it returns for the next frame, and keeps the result for
 * lastResult. The lock runs track calls one at a time, so the read-track-store sequence is not
 * interleaved. Both companion factories build the first tracker asynchronously and differ only in
 * the internal builder they call.
 */
package co.evrivik.tracker

import co.evrivik.async.AtomicReference
import co.evrivik.async.Future
import co.evrivik.async.ReentrantLock
import co.evrivik.async.mapTry
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.system.OpenGLContext
import co.evrivik.tracker.internal.faceTrackerProcessed
import co.evrivik.tracker.internal.faceTrackerRaw

class FaceTracker private constructor(baseTracker: PersistentFaceTracker) {

    private val persistentTracker: AtomicReference<PersistentFaceTracker> = AtomicReference(baseTracker)
    private val lastResultInternal = AtomicReference<FaceTrackerResult?>(null)
    val lastResult: FaceTrackerResult?
        get() = this.lastResultInternal.get()

    /**
     * This is read once, from the initial tracker.
     */
    val blendshapeNames = this.persistentTracker.get().blendshapeNames

    private val lock = ReentrantLock()

    /**
     * lastResult becomes null when no result comes back, while the return value falls back to
     * FaceTrackerResult.EMPTY.
     */
    fun track(image: OpenGLTexture): FaceTrackerResult {
        lock.lock.lock()
        try {
            val (tracker, result) = this.persistentTracker.get().track(image)
            this.lastResultInternal.set(result)
            this.persistentTracker.set(tracker)

            return result ?: FaceTrackerResult.EMPTY
        } finally {
            lock.lock.unlock()
        }
    }

    companion object {
        fun createVideoTracker(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTracker>> =
                faceTrackerProcessed(fileSystem, context).mapTry(::FaceTracker)

        fun createImageTracker(fileSystem: FileSystem, context: OpenGLContext): Future<Try<FaceTracker>> =
                faceTrackerRaw(fileSystem, context).mapTry(::FaceTracker)
    }
}
