/*
 * Wraps a TensorFlow Lite model so that a region of an OpenGL texture can be resized to the
 * model's input and run through inference, giving float outputs keyed by output name. create loads
 * "<name>.tflite" into a direct buffer, builds an XNNPACK CPU interpreter at once, starts building
 * a GPU-delegate interpreter on a separate queue, and caches the finished model by name. Each run
 * passes the resized buffer to runOnInput. runOnInput uses the GPU interpreter and its queue once
 * that future has a value and fewer than ten GPU errors have occurred, and the CPU one otherwise.
 * A failed GPU attempt is retried on the CPU. Output buffers are allocated once per model and
 * reused, so run reads them into per-call arrays.
 */
package co.evrivik.tracker.internal

import co.evrivik.async.DispatchQueue
import co.evrivik.async.Future
import co.evrivik.async.AtomicInt
import co.evrivik.async.async
import co.evrivik.async.flatMapTry
import co.evrivik.async.mapTry
import co.evrivik.async.mapTryFlat
import co.evrivik.async.queueAndWait
import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.logging.logWarning
import co.evrivik.logging.time
import co.evrivik.system.LinkedMapCache
import co.evrivik.system.OpenGLContext
import co.evrivik.system.SynchronizedCache
import co.evrivik.tracker.OpenGLTexture
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.jvm.JvmStatic
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

@Suppress("SameParameterValue")
internal open class TfLiteModel private constructor(
    private val interpreter: Interpreter,
    private val gpuInterpreter: Future<Interpreter>,
    private val queue: DispatchQueue,
    private val gpuQueue: DispatchQueue,
    context: OpenGLContext
) {
    /**
     * Maps each output tensor index to its reusable buffer, and is passed as-is as the outputs
     * argument of runForMultipleInputsOutputs.
     */
    private val results = HashMap<Int, FloatBuffer>()
    private val outputShapes = Array(interpreter.outputTensorCount) { interpreter.getOutputTensor(it).shape() }
    /**
     * The element count is the product of the shape: for example [1, 468, 3] gives 1404, and an
     * empty shape gives 0.
     */
    private val outputSizes = IntArray(interpreter.outputTensorCount) { i -> outputShapes[i].reduceOrNull { a, b -> a * b } ?: 0 }
    val outputNames = Array(interpreter.outputTensorCount) { interpreter.getOutputTensor(it).name() }
    private val outputBuffers = Array(interpreter.outputTensorCount) {
        // Sized at 4 bytes per float, so a [1, 468, 3] output allocates 5616 bytes, viewed as 1404
        // floats.
        ByteBuffer.allocateDirect(interpreter.getOutputTensor(it).shape().reduce { a, b -> a * b } * 4).asFloatBuffer()
    }
    /**
     * Counts failed GPU runs: only the first failure is logged, and from 10 onward runOnInput no
     * longer picks the GPU.
     */
    private val gpuErrors = AtomicInt(0)
    /**
     * Input tensor 0 is read as [batch, height, width, channels], so indices 2, 1 and 3 give the
     * sizes the resizer must produce.
     */
    val inputWidth = interpreter.getInputTensor(0).shape()[2]
    val inputHeight = interpreter.getInputTensor(0).shape()[1]
    val inputChannels = interpreter.getInputTensor(0).shape()[3]
    private val resizer = Resizer(inputWidth, inputHeight, inputChannels, context, ::ResizerGL20)

    init {
        for (i in 0 until interpreter.outputTensorCount) {
            results[i] = outputBuffers[i]
        }
    }

    /**
     * The returned map is the shared results map, so its buffers are overwritten by the next call.
     */
    private fun runOnInput(inputData: Buffer): Try<Map<Int, FloatBuffer>> {
        // Check if the Future is resolved
        val gpu = gpuInterpreter.currentValue

        // Choose appropriate DispatchQueue and Interpreter
        var interpreter = interpreter
        var queue = this.queue

        if (gpu != null && gpuErrors.get() < 10) {
            interpreter = gpu
            queue = this.gpuQueue
        }

        // queueAndWait blocks the caller until the block has run on the chosen queue, and returns
        // the block's result.
        return queue.queueAndWait {
            try {
                // Rewinding sets each buffer's position to 0, so the interpreter writes from the
                // start.
                for (output in results.values) {
                    output.rewind()
                }
                interpreter.runForMultipleInputsOutputs(arrayOf(inputData), results as Map<Int, Any>)
            } catch (err: Exception) {
                // Identity with gpu shows the failed attempt used the GPU; the retry then goes
                // through this.interpreter, because the local variable shadows the CPU field.
                if (interpreter == gpu) {
                    if (gpuErrors.addAndGet(1) <= 1) {
                        Logger.error("Error running GPU inference, falling back to CPU, error $err")
                    }

                    for (output in results.values) {
                        output.rewind()
                    }
                    this.interpreter.runForMultipleInputsOutputs(arrayOf(inputData), results as Map<Int, Any>)
                } else { // If the CPU interpreter fails, log and return the error
                    Logger.error("Error running CPU inference, error $err")
                    return@queueAndWait Try.Error(err)
                }
            }
            Try.Value(results)
        }
    }

    fun run(image: OpenGLTexture, rect: Rect): Try<NeuralNetOutput> {
        // Fresh arrays per call, sized from outputSizes, so callers never share the model's reused
        // buffers.
        val results = Array(outputNames.count()) { i -> FloatArray(outputSizes[i]) }

        var error: Exception? = null
        // Resize the image and run inference on the resized buffer
        resizer.resize(image, rect) { buffer ->
            val buffers = when (val ran = runOnInput(buffer)) {
                is Try.Value -> ran.value
                is Try.Error -> { error = ran.error; return@resize }
            }

            // Sort by index
            for (index in buffers.keys.sorted()) {
                // The keys come from results, which init fills for every index from 0 to
                // outputTensorCount - 1, so each lookup finds a buffer.
                val output = buffers[index]!!

                // Heap buffers expose their backing array directly. Views over allocateDirect
                // buffers have none, so their contents are copied with get after a rewind.
                if (output.hasArray()) {
                    results[index] = output.array()
                } else {
                    // Prepare buffer to read data from its start
                    output.rewind()

                    // Make a copy
                    results[index] = FloatArray(output.limit()).also { output.get(it) }
                }
            }
        }

        // Associate output names with results
        val output = outputNames.zip(results).toMap()

        // A failed CPU run gives its error.
        return error?.let { Try.Error(it) } ?: Try.success(NeuralNetOutput(output, null))
    }

    companion object {
        /**
         * Holds models by name in a bounded LinkedMapCache wrapped for synchronized access, so
         * repeated create calls for a name reuse one model and its queues.
         */
        private val modelCache = SynchronizedCache<String, TfLiteModel> { LinkedMapCache(MODEL_CACHE_SIZE) }

        private fun loadModelFile(fileSystem: FileSystem, modelPath: Path): Future<Try<ByteBuffer>> {
            return fileSystem.fileAt(modelPath).flatMapTry { it.readAllBytes() }.mapTry { modelByteArray ->
                ByteBuffer.allocateDirect(modelByteArray.size).apply {
                    // The interpreter reads a model from a direct ByteBuffer in native byte order.
                    order(ByteOrder.nativeOrder())
                    put(modelByteArray)
                }
            }
        }

        /**
         * Returns the CPU result at once, together with a future for the GPU interpreter, so GPU
         * setup never delays create.
         */
        private fun createInterpreter(modelData: ByteBuffer, gpuQueue: DispatchQueue): Pair<Try<Interpreter>, Future<Interpreter>> {
            val result: Try<Interpreter> = try {
                // A CPU failure is kept as an error, which create resolves to.
                Try.Value(Interpreter(modelData, Interpreter.Options().setUseXNNPACK(true)))
            } catch (e: Exception) {
                Try.Error(e)
            }
            val time = Logger.time()
            val gpuTask = gpuQueue.async {
                var gpuDelegate: GpuDelegate? = null
                val gpuResult: Try<Interpreter> = try {
                    // Without any OpenCL library, the GPU path fails straight away and goes to the
                    // catch block.
                    if (!checkOpenCLAvailable()) throw Exception("Could not find libOpenCL.so")

                    gpuDelegate = GpuDelegate(
                        GpuDelegate.Options()
                            .setPrecisionLossAllowed(false)
                            .setInferencePreference(GpuDelegate.Options.INFERENCE_PREFERENCE_SUSTAINED_SPEED)
                    )

                    Try.Value(
                        Interpreter(
                            modelData,
                            Interpreter.Options().addDelegate(gpuDelegate)
                        ).also {
                            time.debug("TfLite GPU Interpreter initialized")
                        }
                    )
                } catch (e: Exception) {
                    // Releases the delegate's native resources if it was built before interpreter
                    // construction failed.
                    gpuDelegate?.close()
                    Try.Error(e)
                }
                gpuResult.logWarning("TfLite GPU Interpreter creation failed, falling back to XNNPACK acceleration")
            }

            return Pair(result, gpuTask)
        }

        @JvmStatic
        internal fun checkOpenCLAvailable(): Boolean {
            // OpenCL may be shipped under different library names
            return checkLibraryAvailable("OpenCL") || checkLibraryAvailable("OpenCL-pixel") || checkLibraryAvailable("OpenCL-car")
        }

        @JvmStatic
        private fun checkLibraryAvailable(name: String): Boolean = try {
            System.loadLibrary(name)
            true
        } catch (_: UnsatisfiedLinkError) {
            false
        }

        fun create(fileSystem: FileSystem, modelName: String, context: OpenGLContext): Future<Try<TfLiteModel>> {
            // A cache hit returns an already resolved Future without reading the file.
            modelCache.get(modelName)?.let { return Future(Try.success(it)) }

            // Each cache miss gets its own CPU and GPU queues, named after the model.
            val queue = DispatchQueue("TfLite $modelName Thread")
            val gpuQueue = DispatchQueue("TfLite $modelName GPU Thread")

            return loadModelFile(fileSystem, Path("$modelName.tflite"))
                .mapTry { modelData ->
                    val time = Logger.time()
                    createInterpreter(modelData, gpuQueue).also {
                        time.debug("TfLite $modelName initialized")
                    }
                }
                .mapTryFlat { (interpreter, gpuInterpreter) ->
                    interpreter.map {
                        val model = TfLiteModel(it, gpuInterpreter, queue, gpuQueue, context)
                        modelCache.set(modelName, model)
                        model
                    }
                }
        }
    }
}
