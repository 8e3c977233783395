/*
 * Wraps a Camera2 device so that its preview frames arrive as OpenGL textures. One handler thread
 * carries the camera and session callbacks, and a dispatch queue on that thread owns the OpenGL
 * context in which the camera texture is generated. Opening runs through start,
 * setUpCameraOutputs, openCamera, createCameraPreviewSession and setupSurfaceTexture. After that,
 * each new frame runs update and hands the texture to the registered listeners. The per-camera
 * state sits behind cameraStateLock and the lifecycle status in an atomic reference, while a
 * one-permit semaphore makes an open and a close of the device wait for each other.
 */
package co.evrivik.tracker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.util.SparseIntArray
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

import co.evrivik.async.AtomicReference
import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.HandlerRef
import co.evrivik.async.NamedHandler
import co.evrivik.async.ReentrantLock
import co.evrivik.async.async
import co.evrivik.async.flatMapTry
import co.evrivik.async.mapTry
import co.evrivik.async.queueAndWait
import co.evrivik.async.threadId
import co.evrivik.functional.Try
import co.evrivik.logging.Logger
import co.evrivik.logging.debug
import co.evrivik.logging.error
import co.evrivik.logging.warning
import co.evrivik.math.Mat4
import co.evrivik.math.scale
import co.evrivik.math.translate
import co.evrivik.system.OpenGLContext
import co.evrivik.system.isEmulator

import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Opens the device camera through the Camera2 API on a background thread and delivers
 * the preview frames as OpenGL textures to the listeners registered with [addOnFrameListener].
 */
internal class CameraWrapper(private val applicationContext: Context) {

    /**
     * The thread is started here so that its looper exists when the handler below is built.
     */
    private val backgroundThread: HandlerThread = run {
        Logger.debug("Creating camera background thread")
        HandlerThread("imageAvailableListener").also { it.start() }
    }

    /**
     * Device callbacks, session callbacks and repeating requests are all given this handler, so
     * they run one at a time on backgroundThread.
     */
    internal val backgroundHandler: Handler = NamedHandler(backgroundThread.looper, "CameraWrapper Handler")
    /**
     * Wraps the same handler, so work queued here, including the queueAndWait in the frame
     * callback, shares the camera thread.
     */
    private val backgroundQueue: DispatchQueue = DispatchQueue(HandlerRef(backgroundHandler), "Camera Wrapper Queue")
    /**
     * Created during construction, and getOrThrow makes the constructor throw if no context can be
     * made, so a built instance always holds one.
     */
    val openglContext = OpenGLContext.create(backgroundQueue).getOrThrow()

    /**
     * Closed goes to Opening, then Running. Running and Paused swap through pause and resume, and
     * Closing becomes Closed when the device reports onClosed. Only Running lets update produce a
     * frame.
     */
    enum class Status {
        Opening,
        Running,
        Paused,
        Closing,
        Closed
    }

    data class CameraTextureState(val outputTexture: OpenGLTexture,
                                  val surfaceTexture: SurfaceTexture,
                                  val surface: Surface) {
        /**
         * Releases only the SurfaceTexture and the Surface; the outputTexture object is left as it
         * is.
         */
        fun release() {
            surfaceTexture.release()
            surface.release()
        }
    }

    /**
     * Set by a successful onConfigured and cleared by the onClosed listener or by a failed
     * repeating request. It is read and written only under cameraStateLock, and readers take a
     * snapshot.
     */
    private var cameraState: PerCameraState? = null
    private val cameraStateLock = ReentrantLock()
    /**
     * Read without the lock by pause, resume, update and the session callbacks, so each reader
     * sees the latest status but may act on it while it changes.
     */
    internal val currentStatus = AtomicReference(Status.Closed)
    /**
     * Set by the first failed update so that the warning is logged once per run of failures. The
     * next successful frame clears it.
     */
    internal val reportedFrameFetchError = AtomicBoolean(false)

    val status: Status
        get() = currentStatus.get()


    /**
     * displayOrientation holds a Surface.ROTATION_* constant, while sensorOrientation is in
     * degrees as the camera reports it.
     */
    data class CameraInfo(val cameraId: String, val previewSize: Size, val flashSupported : Boolean,
                          val sensorOrientation: Int, val displayOrientation: Int, val frontFacing: Boolean) {
        // Subtracts the degrees of the display rotation from the sensor's and corrects the result
        // once into 0..359. For example, sensor 90 at ROTATION_180 gives 90 - 270 = -180, then
        // +360 = 180. Sensor 270 at ROTATION_0 gives 270 - 90 = 180. A rotation missing from
        // ORIENTATIONS counts as 0, because SparseIntArray.get returns 0 for an absent key.
        val orientationDegrees = ((sensorOrientation - ORIENTATIONS.get(displayOrientation)).let {
                var result = it
                if (result < 0) {
                    result += 360
                } else if (result >= 360) {
                    result -= 360
                }
                result
        })
    }

    /**
     * Holds everything a running camera needs. It is replaced as a whole under the lock, as
     * onOrientationChanged does with copy.
     */
    data class PerCameraState(val cameraInfo: CameraInfo,
                              val textureState: CameraTextureState,
                              val cameraDevice: CameraDevice,
                              val onCloseListeners: MutableSet<(CameraDevice) -> Unit>,
                              val captureSession: CameraCaptureSession,
                              val previewRequest: CaptureRequest) {

        /**
         * Frees only the texture side; closeCamera closes the device just before calling this.
         */
        fun release() {
            textureState.release()
        }
    }

    /**
     * Counts every frame the SurfaceTexture reports, including frames that update later drops.
     */
    val cameraFrameCount: Int
        get() = frameCounter.get()

    /**
     * The future holds success once the preview repeats, or else the first error of the open. If
     * the chosen camera is already open, its stored CameraInfo is reused, and openCamera closes
     * that camera before reopening it.
     */
    fun start(frontFacing: Boolean = true): Future<Try<Unit>> {
        setUpCameraOutputs(manager, frontFacing)?.let {
            return openCamera(it).mapTry {}
        }
        return Future(Try.error("Could not find any camera matching the frontFacing=$frontFacing criteria"))
    }

    /**
     * The future completes when the device reports onClosed, or immediately with success when no
     * state is stored.
     */
    fun stop(): Future<Try<Unit>> = closeCamera()

    /**
     * Works only from Running, and Paused again returns success with no change. stopRepeating
     * keeps the session, so resume can restart the same stored request.
     */
    fun pause(): Try<Unit> {
        val state = cameraStateLock.withLock { cameraState } ?: return Try.error("Camera has not been started yet")
        return when (val status = currentStatus.get()) {
            Status.Paused -> Try.success(Unit)
            Status.Running -> try {
                state.captureSession.stopRepeating()
                currentStatus.set(Status.Paused)
                Try.success(Unit)
            } catch (e: CameraAccessException) {
                Try.error(Exception("Error accessing camera to pause the stream: $e", e))
            }
            else -> Try.error("Camera is currently in $status status, cannot pause")
        }
    }

    /**
     * Leaves only Paused. A failed setRepeatingRequest puts the status back to Paused, so a later
     * resume can try again.
     */
    fun resume(): Try<Unit> {
        when (val status = currentStatus.get()) {
            Status.Paused -> {
                val state = cameraStateLock.withLock { cameraState } ?: return Try.error("Camera has not been started yet")
                return try {
                    // Running is set first, as the request's first frame can come before it returns.
                    currentStatus.set(Status.Running)
                    state.captureSession.setRepeatingRequest(state.previewRequest, null, backgroundHandler)
                    Try.success(Unit)
                } catch (e: CameraAccessException) {
                    currentStatus.set(Status.Paused)
                    Try.error(Exception("Error accessing camera to resume the stream: $e", e))
                }
            }
            else -> {
                return Try.error("Camera is currently in $status status")
            }
        }
    }

    /**
     * Unlike stop, this is one-way, since the thread it ends carries every camera and GL callback
     * of this instance.
     */
    fun destroy() {
        // The camera thread quits once the close, whose onClosed runs on it, is done.
        stop().whenDone { backgroundThread.quitSafely() }
    }

    /**
     * Incremented on each frame-available callback, before the frame is processed.
     */
    private val frameCounter = AtomicInteger(0)
    internal val manager = applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Has one permit. An open holds it from before manager.openCamera until the device opens or
     * fails, and closeCamera holds it while closing, so each waits for the other.
     */
    internal val cameraOpenCloseLock = Semaphore(1)


    internal val onFrameListenersLock = ReentrantLock()
    /**
     * A set, so adding the same lambda instance twice registers it once. It is guarded by
     * onFrameListenersLock and copied before each dispatch.
     */
    internal val onFrameListeners = HashSet<(OpenGLTexture) -> Unit>()

    /**
     * Listeners are called on the camera queue with the output texture after each successful
     * update.
     */
    fun addOnFrameListener(listener: (OpenGLTexture) -> Unit) {
        onFrameListenersLock.lock()
        onFrameListeners.add(listener)
        onFrameListenersLock.unlock()
    }

    @Deprecated("Context is now available immediately as CameraWrapper.openglContext", ReplaceWith("openglContext"))
    fun withContext(fn: (OpenGLContext) -> Unit) = fn(openglContext)

    /**
     * Latches the newest camera image into the texture and returns the texture. It returns null
     * when no state is stored, when the status isn't Running, or when latching throws. The texture
     * state is a snapshot, so an orientation change made meanwhile takes effect on the next frame.
     */
    internal fun update(): OpenGLTexture? {
        val state = cameraStateLock.withLock {
            cameraState?.textureState ?: return null
        }
        if (currentStatus.get() != Status.Running) {
            return null
        }
        // The try block's value becomes the result, so a failure anywhere inside yields null.
        return state.outputTexture.locked {
            try {
                state.surfaceTexture.updateTexImage()
                if (!isEmulator) {
                    // Skipped on emulators, where the fixed transform from createOutputTexture
                    // stays in place. Otherwise the SurfaceTexture's transform is copied into the
                    // texture's array, which rotateToScreen then edits in place.
                    state.surfaceTexture.getTransformMatrix(state.outputTexture.transform)
                    rotateToScreen(state.outputTexture.transform)
                }
                reportedFrameFetchError.set(false)
                state.outputTexture
            } catch (e: Throwable) {
                if (!reportedFrameFetchError.getAndSet(true)) {
                    Logger.warning("Could not update camera texture: $e")
                }
                null
            }
        }
    }

    // Adjusts the surface texture transform to the current display rotation
    internal fun rotateToScreen(matrix: FloatArray) {
        // Uses the display rotation stored in the state, as kept current by onOrientationChanged,
        // rather than a fresh query. With no state, the matrix is left unchanged.
        val cameraInfo = cameraStateLock.withLock {
            cameraState?.cameraInfo ?: return
        }

        val orientation = cameraInfo.displayOrientation
        // The array is column-major: indices 0, 1, 4 and 5 form the upper-left 2x2 block, and 12
        // and 13 hold the s and t translation. The four block values are copied first because each
        // case overwrites entries it still reads. ROTATION_0 and unknown values leave the matrix
        // as it is.
        val transform00 = matrix[0]
        val transform01 = matrix[1]
        val transform10 = matrix[4]
        val transform11 = matrix[5]
        when (orientation) {
            // Rearranges the 2x2 block and mirrors the s translation, so 0.25 becomes 0.75.
            // Starting from identity, entries 0, 1, 4 and 5 become 0, 1, 1 and 0.
            Surface.ROTATION_90 -> {
                matrix[0] = -transform10
                matrix[1] = transform11
                matrix[4] = transform00
                matrix[5] = transform01
                matrix[12] = 1f - matrix[12]
            }
            Surface.ROTATION_180 -> {
                // At 180 degrees the sampled coordinates turn half a turn, (s, t) to (1 - s, 1 - t),
                // so a translation of 0.2 becomes 0.8.
                matrix[0] = -transform00
                matrix[1] = -transform01
                matrix[4] = -transform10
                matrix[5] = -transform11
                matrix[12] = 1f - matrix[12]
                matrix[13] = 1f - matrix[13]
            }
            // Rearranges the block with the old entry 1 negated, and mirrors the t translation
            // instead of s.
            Surface.ROTATION_270 -> {
                matrix[0] = transform10
                matrix[1] = transform11
                matrix[4] = transform00
                matrix[5] = -transform01
                matrix[13] = 1f - matrix[13]
            }
        }
    }

    /**
     * If the orientation of our camera preview has changed, we need to recompute the rotation of the preview
     * @param orientation The current display rotation
     */
    internal fun onOrientationChanged(orientation: Int): Unit = when (currentStatus.get()) {
        // Ignored while closing or closed, since the stored state is about to be dropped.
        CameraWrapper.Status.Closing, CameraWrapper.Status.Closed -> Unit
        else -> cameraStateLock.withLock {
            val state = cameraState ?: return
            // Only a real change rebuilds anything. The listener fires on small tilts too, which
            // mostly leave the display rotation the same.
            if (state.cameraInfo.displayOrientation != orientation) {
                // The new texture wraps the same GL texture id, and only its width and height
                // follow the rotation. For a 1280x720 preview on a device it is 720x1280 at
                // ROTATION_0 and 1280x720 at ROTATION_90. The SurfaceTexture and the session are
                // kept.
                cameraState = state.copy(
                        cameraInfo = state.cameraInfo.copy(
                                displayOrientation = orientation
                        ),
                        textureState = state.textureState.copy(
                                outputTexture = createOutputTexture(
                                        state.textureState.outputTexture.id,
                                        state.cameraInfo.previewSize,
                                        orientation
                                )
                        )
                )
            }
        }
    }

    /**
     * Ignores the sensor angle it is given and re-reads the display rotation, so only rotations
     * the display applies matter. openCamera enables it and closeCamera disables it.
     */
    internal val orientationListener = object : OrientationEventListener(applicationContext) {
        override fun onOrientationChanged(orientation: Int) {
            this@CameraWrapper.onOrientationChanged(getCurrentDisplayOrientation())
        }
    }

    /**
     * Returns a Surface.ROTATION_* constant, or ROTATION_0 when no display can be obtained.
     */
    internal fun getCurrentDisplayOrientation(): Int {
        val display =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Only a visual context has a display; for others, such as the application
                    // context, the default display is used.
                    try {
                        applicationContext.display
                    } catch (e: UnsupportedOperationException) {
                        applicationContext.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    (applicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
                }
        return display ?.rotation ?: Surface.ROTATION_0
    }

    /**
     * Finds a camera with the requested lens facing and describes its preview configuration.
     *
     * @param manager A [CameraManager]
     */
    private fun setUpCameraOutputs(manager: CameraManager, frontFacing: Boolean): CameraInfo? {
        // A snapshot, so that the loop can recognise the camera that is already open.
        val currentState = cameraStateLock.withLock {
            cameraState
        }

        val lensFacing = if (frontFacing) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }

        try {
            // Returns the first camera, in cameraIdList order, that matches the facing and has a
            // qualifying preview size, and returns null when none does.
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)

                // On emulators any camera is accepted regardless of its lens facing
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (!isEmulator && facing != lensFacing) {
                    continue
                }

                // The open camera's info is returned as stored, including the display orientation
                // it recorded when opened.
                if (currentState != null && currentState.cameraInfo.cameraId == cameraId) {
                    return currentState.cameraInfo
                }

                // A missing sensor orientation counts as 0 degrees.
                var sensorOrientation =
                        characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

                // A missing flash flag counts as no flash.
                val flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

                var largest: Size? = null
                val map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue

                // Keeps the last size, in the list's order, that is at least 1280 by 720, which
                // need not be the largest. For [1920x1080, 1280x720, 640x480] it keeps 1280x720. A
                // camera without such a size is passed over.
                for (outputSize in map.getOutputSizes(SurfaceTexture::class.java)) {
                    if (outputSize.width >= PREVIEW_WIDTH && outputSize.height >= PREVIEW_HEIGHT) {
                        largest = outputSize
                    }
                }

                largest ?. let {
                    val displayOrientation = getCurrentDisplayOrientation()
                    return CameraInfo(cameraId, it, flashSupported, sensorOrientation, displayOrientation, frontFacing)
                }
            }
        } catch (e: CameraAccessException) {
            // Either exception ends the search with null, which start reports as no matching
            // camera.
            Logger.error("Error accessing camera: $e")
        } catch (e: NullPointerException) {
            Logger.error("Device does not support Camera2 API: $e")
        }
        return null
    }

    /**
     * Opens the camera specified by [cameraInfo].
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun openCamera(cameraInfo: CameraInfo): Future<Try<PerCameraState>> {
        // Synchronized on the same monitor as closeCamera. When a camera is in any other status it
        // is closed first, and this call repeats once that close completes.
        if (status != Status.Closed) {
            Logger.debug("Closing active camera before opening a new one")
            return closeCamera().flatMap { openCamera(cameraInfo) }
        }

        // The first step marks the camera as Opening and waits for the open/close permit, failing
        // after a timeout.
        return Future.async(fun(): Try<Unit> {
            Logger.debug("Opening camera ${cameraInfo.cameraId}")
            currentStatus.set(Status.Opening)
            // Enabled before the device opens, so rotations during configuration are tracked from
            // the start.
            orientationListener.enable()

            while (true) {
                // Wait for any previously running session to finish.
                try {
                    // Waits up to 2500 ms for the single permit of cameraOpenCloseLock, which a
                    // close in progress holds until it has closed the device. An InterruptedException
                    // only restarts the wait; the timeout ends the open with an error.
                    if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                        currentStatus.set(Status.Closed)
                        return Try.error("Time out waiting to lock camera opening.")
                    }

                    return Try.success(Unit)
                } catch (e: InterruptedException) {
                    continue
                }
            }
        }).flatMapTry {
            // The second step opens the device. Whichever callback or catch ends the open first
            // fulfills this future.
            Future<Try<PerCameraState>> { fulfill ->
                val fulfilled = AtomicBoolean(false)
                // The permit taken before opening is returned once: by onOpened, or by onError,
                // onDisconnected or a thrown openCamera when the device does not open.
                val permitHeld = AtomicBoolean(true)
                fun returnPermit() {
                    if (permitHeld.getAndSet(false)) cameraOpenCloseLock.release()
                }

                try {
                    Logger.debug("Opening camera ${cameraInfo.cameraId}")
                    // The same set is stored in PerCameraState; closeCamera adds to it, and
                    // onClosed runs the listeners and then clears them.
                    val onCloseListeners = Collections.synchronizedSet(HashSet<(CameraDevice) -> Unit>())
                    manager.openCamera(cameraInfo.cameraId, object : CameraDevice.StateCallback() {
                            // The permit goes back as soon as the device is open, so closeCamera
                            // can proceed while the session still configures.
                            override fun onOpened(camera: CameraDevice) {
                                returnPermit()
                                Logger.debug("Camera ${cameraInfo.cameraId} opened")
                                // The session's result, success or error, becomes the result of
                                // this open.
                                createCameraPreviewSession(camera, cameraInfo, onCloseListeners).whenDone { result ->
                                    if (result is Try.Value) {
                                        Logger.debug("Camera running")
                                    } else {
                                        // A failed preview stored no state, so closeCamera cannot close this device.
                                        camera.close()
                                    }
                                    // onOpened, onDisconnected and onError can each end this open,
                                    // and the catch blocks can too. The fulfilled flag lets only the
                                    // first outcome fulfill the future.
                                    if (!fulfilled.getAndSet(true)) {
                                        fulfill(result)
                                    }
                                }
                            }

                            override fun onDisconnected(camera: CameraDevice) {
                                val message = "Camera ${cameraInfo.cameraId} disconnected"
                                Logger.debug(message)
                                returnPermit()
                                // closeCamera first closes whatever state is stored, and this
                                // device is closed after that.
                                closeCamera().whenDone {
                                    // Before the state is stored, closeCamera has no device to close.
                                    camera.close()
                                    if (!fulfilled.getAndSet(true)) {
                                        fulfill(Try.error(message))
                                    }
                                }
                            }

                            override fun onError(camera: CameraDevice, error: Int) {
                                val message = "Error opening camera ${cameraInfo.cameraId}: $error"
                                Logger.debug(message)
                                returnPermit()
                                closeCamera().whenDone {
                                    // Before the state is stored, closeCamera has no device to close.
                                    camera.close()
                                    if (!fulfilled.getAndSet(true)) {
                                        fulfill(Try.error(message))
                                    }
                                }
                            }

                            // Fires on every close of this device, whichever path started it. It
                            // sets the final Closed status and completes the closeCamera futures.
                            override fun onClosed(camera: CameraDevice) {
                                currentStatus.set(Status.Closed)
                                // Runs under the set's monitor, so a listener added at the same
                                // moment waits until these have run and the set is cleared.
                                synchronized(onCloseListeners) {
                                    onCloseListeners.forEach { it(camera) }
                                    onCloseListeners.clear()
                                }
                                Logger.debug("Camera ${cameraInfo.cameraId} closed")
                            }
                        },
                        backgroundHandler
                    )
                } catch (e: CameraAccessException) {
                    // manager.openCamera threw before any callback, so no device exists and the
                    // status returns straight to Closed.
                    currentStatus.set(Status.Closed)
                    returnPermit()
                    if (!fulfilled.getAndSet(true)) {
                        fulfill(Try.error("Could not access camera: $e"))
                    }
                } catch (e: SecurityException) {
                    currentStatus.set(Status.Closed)
                    returnPermit()
                    if (!fulfilled.getAndSet(true)) {
                        fulfill(Try.error("Camera permissions denied"))
                    }
                }
            }
        }
    }

    /**
     * Closes the current [CameraDevice] and releases the allocated resources.
     */
    @Synchronized
    internal fun closeCamera(): Future<Try<Unit>> {
        // With no stored state, because the camera was never opened or is still configuring, there
        // is nothing to close and success returns at once.
        val state = cameraStateLock.withLock {
            cameraState ?: return Future(Try.success(Unit))
        }

        // Closing makes update and onOrientationChanged ignore the camera, and it makes a session
        // that is still configuring give up.
        currentStatus.set(Status.Closing)
        orientationListener.disable()

        // The future is fulfilled by the onClosed listener, not when this block ends.
        return Future<Try<Unit>> { fulfill ->
            val cameraDevice = state.cameraDevice
            var timeout = 0
            var attemptClose = true
            while (true) {
                timeout += 1
                try {
                    // Waits for an open in progress to reach onOpened or one of its failures.
                    cameraOpenCloseLock.acquire()
                    // Registered before cameraDevice.close(), so onClosed cannot run before the
                    // listener is in place. The listener sets Closed, clears the state and
                    // fulfills the future.
                    state.onCloseListeners += { _ ->
                        currentStatus.set(Status.Closed)
                        cameraStateLock.withLock { cameraState = null }
                        fulfill(Try.success(Unit))
                    }
                } catch (e: InterruptedException) {
                    // Give up after repeated interruptions and just release the lock.
                    if (timeout > 1000) {
                        attemptClose = false
                        break
                    }
                    continue
                }

                break
            }

            if (attemptClose) {
                // The device is closed before its surface and texture are released.
                cameraDevice.close()
                state.release()
            }
            // Lets a following open take the permit.
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    internal fun createCameraPreviewSession(cameraDevice: CameraDevice,
                                            cameraInfo: CameraInfo,
                                            onCloseListeners: MutableSet<(CameraDevice) -> Unit>): Future<Try<PerCameraState>> {
        // The SurfaceTexture is created first on the camera queue, because the session needs its
        // Surface as an output target.
        return setupSurfaceTexture(cameraInfo).flatMapTry { state ->
            Future<Try<PerCameraState>> { fulfill ->
                try {
                    // Any throw while building the request or the session lands in the catch below
                    // as an error result.
                    val previewRequestBuilder =
                            cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

                    previewRequestBuilder.addTarget(state.surface)

                    // Continuous-picture autofocus keeps the preview in focus without any trigger.
                    previewRequestBuilder.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    )

                    setAutoFlash(previewRequestBuilder, cameraInfo.flashSupported)

                    val previewRequest = previewRequestBuilder.build()

                    // Here, we create a CameraCaptureSession for camera preview.
                    cameraDevice.createCaptureSession(
                            listOf(state.surface),
                            object : CameraCaptureSession.StateCallback() {
                                // Runs on backgroundHandler, like every other camera callback.
                                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                                    // The camera is already closed
                                    when (currentStatus.get()) {
                                        // A close arrived during configuration, so the error goes
                                        // back and onOpened's handler closes the device.
                                        Status.Closed, Status.Closing -> {
                                            Logger.warning("Camera already closed")
                                            fulfill(Try.error("Camera closed during configuration"))
                                            return
                                        }
                                        else -> Unit
                                    }

                                    // The state and Running are recorded before the request starts:
                                    // its first frame can come before setRepeatingRequest returns,
                                    // and update() drops a frame without them.
                                    val perCameraState = PerCameraState(cameraInfo, state, cameraDevice,
                                            onCloseListeners, cameraCaptureSession, previewRequest)
                                    cameraStateLock.withLock { cameraState = perCameraState }
                                    currentStatus.set(Status.Running)
                                    // When the session is ready, we start displaying the preview.
                                    try {
                                        cameraCaptureSession.setRepeatingRequest(
                                                previewRequest,
                                                null, backgroundHandler
                                        )
                                    } catch (e: CameraAccessException) {
                                        // The state is withdrawn so nothing treats the camera as
                                        // running, and the status returns to Opening while
                                        // onOpened's handler closes the device.
                                        cameraStateLock.withLock { cameraState = null }
                                        currentStatus.set(Status.Opening)
                                        fulfill(Try.error(Exception("Error starting repeating request: $e", e)))
                                        return
                                    }

                                    fulfill(Try.success(perCameraState))
                                }

                                // No state is stored yet, so closeCamera completes at once, and
                                // the error then leads onOpened's handler to close the device.
                                override fun onConfigureFailed(session: CameraCaptureSession) {
                                    Logger.warning("CameraWrapper configuration failed")
                                    closeCamera().whenDone {
                                        fulfill(Try.error("CameraWrapper configuration failed"))
                                    }
                                }
                            },
                            backgroundHandler
                    )
                } catch (e: Exception) {
                    fulfill(Try.error(e))
                }
            }

        }
    }

    /**
     * Runs on backgroundQueue, the queue the GL context was created with, so glGenTextures and the
     * SurfaceTexture setup run there.
     */
    private fun setupSurfaceTexture(cameraInfo: CameraInfo): Future<Try<CameraTextureState>> {
        val size = cameraInfo.previewSize

        return async<Try<CameraTextureState>>(backgroundQueue) {
            try {
                val textureId = createSurfaceTexture().getOrThrow()
                val surfaceTexture = SurfaceTexture(textureId)
                // The camera writes its frames into buffers of the chosen preview size.
                surfaceTexture.setDefaultBufferSize(size.width, size.height)
                // Each frame is counted first, and then update and the listener dispatch run
                // through queueAndWait on backgroundQueue.
                surfaceTexture.setOnFrameAvailableListener { _ ->
                    frameCounter.incrementAndGet()
                    queueAndWait(backgroundQueue) {
                        update()?.let { frame ->
                            onFrameListenersLock.lock()
                            // The copy is taken under the lock and the listeners run without it,
                            // so a listener may add others during dispatch without disturbing the
                            // iteration.
                            val listeners = onFrameListeners.toList()
                            onFrameListenersLock.unlock()
                            listeners.forEach {
                                it(frame)
                            }
                        }
                    }
                }
                val surface = Surface(surfaceTexture)
                // Uses the current display rotation, which can differ from the one stored in
                // cameraInfo.
                val outputTexture = createOutputTexture(textureId, size, getCurrentDisplayOrientation())
                Try.success(CameraTextureState(outputTexture, surfaceTexture, surface))
            } catch (e: Exception) {
                Try.error(e)
            }
        }
    }

    /**
     * Generates one texture name in the current GL context, and any nonzero GL error turns it into
     * a failure.
     */
    private fun createSurfaceTexture(): Try<Int> {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        val error = GLES20.glGetError()
        return if (error != 0) {
            Try.error("Error creating opengl texture: $error")
        } else {
            Try.success(textures[0])
        }
    }

    // Create an opengl texture presuming we can rotate to portrait mode
    private fun createOutputTexture(targetTexture: Int, previewSize: Size, displayOrientation: Int): OpenGLTexture {
        // On a device at ROTATION_0 or ROTATION_180, width and height swap, so a 1280x720 preview
        // becomes 720 wide and 1280 high. Emulators always keep the preview's own layout.
        val result =
                if (!isEmulator && (displayOrientation == Surface.ROTATION_0 || displayOrientation == Surface.ROTATION_180)) {
                    OpenGLTexture(targetTexture, previewSize.height, previewSize.width)
                } else {
                    OpenGLTexture(targetTexture, previewSize.width, previewSize.height)
                }
        if (isEmulator) {
            // The emulator transform flips both axes and adds a translation. update never
            // overwrites it on emulators.
            result.transform = Mat4.scale(-1f, -1f, 1f).mul(Mat4.translate(1f, 1f, 0f)).floatArray()
        }
        return result
    }

    /**
     * Sets auto flash only when the camera reports a flash; otherwise the preview template's
     * default stays.
     */
    private fun setAutoFlash(requestBuilder: CaptureRequest.Builder, flashSupported: Boolean) {
        if (flashSupported) {
            requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
            )
        }
    }


    /**
     * Runs after every property initializer declared above it, so the thread, handler and GL
     * context already exist.
     */
    init {
        Logger.debug("Created OpenGL context for camera thread ${threadId()}")
    }

    companion object {
        /**
         * Conversion from screen rotation to degrees.
         */
        private val ORIENTATIONS = SparseIntArray()

        /**
         * Read by CameraInfo.orientationDegrees. The keys are Surface.ROTATION_* values and the
         * values are degrees.
         */
        init {
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }

        /**
         * Minimum preview width
         */
        private const val PREVIEW_WIDTH = 1280

        /**
         * Minimum preview height
         */
        private const val PREVIEW_HEIGHT = 720
    }
}
