/*
 * Downscales an external OES texture to targetWidth x targetHeight floats by running an OpenGL ES
 * 3.1 compute shader that samples it into a shader storage buffer, then maps that buffer and lends
 * it to a callback as a FloatBuffer. The constructor compiles the program, looks up its uniforms
 * and allocates the buffer, so it must run on a thread with a current GL context; that thread's id
 * is recorded, and resize refuses any other thread. resize holds the source texture's lock, checks
 * the thread, then copyCamTexToSsbo binds, dispatches, synchronises, maps, calls back and unbinds
 * in that order.
 */
package co.evrivik.tracker.internal

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES31
import android.util.Log
import co.evrivik.async.threadId
import co.evrivik.logging.Logger
import co.evrivik.logging.error
import co.evrivik.tracker.OpenGLTexture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Resize an input OpenGL texture down to [targetWidth] x [targetHeight].
 */
class ResizerGL31(private val targetWidth: Int, private val targetHeight: Int, private val targetChannels: Int): ResizerImpl {
    private val TAG = "OpenGLResizer"
    private val FLOAT_SIZE_BYTES = 4
    private val cropRect = floatArrayOf(0f, 0f, 1f, 1f)

    // Id of the thread the resizer was created on, taken to be the GL thread.
    private val glThreadId = threadId()

    // Create the shader program to copy data from the camera texture into the SSBO.
    private val camToSsboProgId = createShaderProgram_TexToSsbo(targetWidth, targetHeight)

    // Transformation uniform to be applied to the input texture coordinates.
    private val transformShaderUniformHandle: Int
    // Crop rect uniform specified as x, y, width, height.
    private val cropRectShaderUniformHandle: Int

    // The resized image is held inside this SSBO.
    private val outputSsboId: Int

    // A texture of the target size.
    private val targetTexture: Int
    // A direct byte buffer sized for the resized image data.
    private val outputData: ByteBuffer

    // Initialize all the elements needed to operate.
    init {
        cropRect[2] = 1.0f
        cropRect[3] = 1.0f
        transformShaderUniformHandle = GLES20.glGetUniformLocation(camToSsboProgId, "transform")
        cropRectShaderUniformHandle = GLES20.glGetUniformLocation(camToSsboProgId, "cropRect")
        // Allocation is in bytes with one float per channel, e.g. 224 x 224 x 3 channels x 4 bytes
        // = 602112 bytes; copyCamTexToSsbo binds and maps exactly this many bytes.
        outputSsboId = createSSBO(targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES)
        checkGlError("uniform bindings")
        targetTexture = createTexture(targetWidth, targetHeight)
        checkGlError("texture creation")
        outputData = ByteBuffer.allocateDirect(targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES)
    }

    /**
     * Compares the current thread with the one captured at construction and throws a plain
     * Exception on mismatch, before any GL call is made.
     */
    private fun checkGlThread() {
        if (threadId() != glThreadId) {
            throw Exception("Resizer invoked from non-GL thread")
        }
    }

    /**
     * Allocates storage with no initial data, so contents are undefined until the shader writes
     * them; the buffer is unbound again before returning so later code does not find it bound.
     */
    private fun createSSBO(ssboSize: Int): Int {
        val ssboIds = IntArray(1)
        GLES31.glGenBuffers(ssboIds.size, ssboIds, 0)
        val ssboId: Int = ssboIds[0]
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, ssboId)
        if (ssboId == 0) {
            throw RuntimeException("cannot create SSBO.")
        }
        GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, ssboSize, null, GLES31.GL_STATIC_READ)
        val bufferSize = IntArray(1)
        GLES31.glGetBufferParameteriv(
            GLES31.GL_SHADER_STORAGE_BUFFER, GLES31.GL_BUFFER_SIZE,
            bufferSize, 0
        )
        // Reads back the real allocation size; a shortfall is only logged, so construction carries
        // on with a smaller buffer.
        if (bufferSize[0] != ssboSize) {
            Logger.error("cannot create SSBO with needed size ${ssboSize}, got ${bufferSize[0]}.")
        }
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)
        return ssboId
    }

    /**
     * Passing null data to glTexImage2D reserves RGB byte storage of the given size without
     * filling it.
     */
    private fun createTexture(width: Int, height: Int): Int {
        val texNames = IntArray(1)
        GLES20.glGenTextures(texNames.size, texNames, 0)

        // setup default texture filtering parameters
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texNames[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width,
            height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
        return texNames[0]
    }

    /**
     * Returns 0 if the shader object cannot be created or fails to compile, after logging the
     * compiler's info log; callers get no exception from here.
     */
    fun loadShader(shaderType: Int, source: String): Int {
        var shader = GLES20.glCreateShader(shaderType)
        if (shader != 0) {
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader $shaderType:")
                Log.e(TAG, GLES20.glGetShaderInfoLog(shader))
                GLES20.glDeleteShader(shader)
                shader = 0
            }
        }
        return shader
    }

    private fun createShaderProgram_TexToSsbo(targetWidth: Int, targetHeight: Int): Int {

        // Each invocation handles one output pixel: its grid position is normalised to 0..1,
        // flipped vertically, scaled by the crop width/height and offset by the crop x/y, then
        // passed through transform before sampling. For W = H = 8 and gid (4, 2), uv = (0.5,
        // 0.25), flipped to (0.5, 0.75), and the pixel lands at idx = 3 * (2 * 8 + 4) = 60. The
        // bounds test discards invocations from rounded-up work groups.
        val shader = "" +
        "   #version 310 es\n" +
        "   #extension GL_OES_EGL_image_external_essl3: enable\n" +
        "   precision mediump float;\n" +
        "   layout(local_size_x = 8, local_size_y = 8) in;\n" +
        "   layout(binding = 0) uniform samplerExternalOES in_data; \n" +
        "   layout(location = 1) uniform mat4x4 transform; \n" +
        "   layout(location = 2) uniform vec4 cropRect; \n" +
        "   layout(std430) buffer;\n" +
        "   layout(binding = 2) buffer Input { float elements[]; } out_data;\n" +
        "   void main() {\n" +
        "     ivec2 gid = ivec2(gl_GlobalInvocationID.xy);\n" +
        "     if (gid.x >= $targetWidth || gid.y >= $targetHeight) return;\n" +
        "     vec2 uv = vec2(gl_GlobalInvocationID.xy) / vec2($targetWidth.0, $targetHeight.0);\n" +
        "     uv.y = 1.0 - uv.y;\n" +
        "     uv = uv * cropRect.zw + cropRect.xy;\n" +
        "     uv = (transform * vec4(uv, 1.0, 1.0)).xy;\n" +
        "     vec4 pixel = texture (in_data, uv);\n" +
        "     int idx = 3 * (gid.y * $targetWidth + gid.x);\n" +
        "     out_data.elements[idx + 0] = pixel.x;\n" +
        "     out_data.elements[idx + 1] = pixel.y;\n" +
        "     out_data.elements[idx + 2] = pixel.z;\n" +
        "   }"

        val shaderProg = loadShader(GLES31.GL_COMPUTE_SHADER, shader)

        val program = GLES31.glCreateProgram()
        if (program == 0) {
            val errMsg = "shader - cannot create program"
            Log.i(TAG, errMsg)
            throw RuntimeException(errMsg)
        }
        GLES31.glAttachShader(program, shaderProg)
        // A zero shader from a failed compile is not rejected here; it shows up only as a logged
        // GL error and then as the link failure checked below.
        checkGlError("glAttachShader")
        GLES31.glLinkProgram(program)
        // The shader is only flagged for deletion while attached, so the linked program keeps
        // working; it is freed with the program.
        GLES31.glDeleteShader(shaderProg)

        val linkStatus = IntArray(1)
        GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == 0) {
            val errMsg = "shader - link error - log: " + GLES31.glGetProgramInfoLog(program)
            Log.i(TAG, errMsg)
            GLES31.glDeleteProgram(program)
            throw RuntimeException(errMsg)
        }

        return program
    }

    /**
     * The mapped data is only readable while onBufferAvailable runs, because the buffer is
     * unmapped as soon as the callback returns.
     */
    private fun copyCamTexToSsbo(textureId: Int,
                                 transform: FloatArray,
                                 cropRect: FloatArray,
                                 onBufferAvailable: (FloatBuffer) -> Unit) {
        // Compute the buffer size we expect to receive the data into. The format of the
        // data is hardcoded to be an array of floats (4 bytes) of size:
        // [W, H, targetChannels].
        val bufferSize = targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES
        GLES31.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // Index 2 matches the shader's binding = 2; this call also binds the SSBO to the generic
        // GL_SHADER_STORAGE_BUFFER target, which is what glMapBufferRange below maps.
        GLES31.glBindBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER, 2, outputSsboId, 0, bufferSize)
        GLES31.glUseProgram(camToSsboProgId)
        checkGlError("glUseProgram")
        // Set the transform
        GLES20.glUniformMatrix4fv(transformShaderUniformHandle, 1, false, transform, 0)
        // Set the crop rectangle
        GLES20.glUniform4fv(cropRectShaderUniformHandle, 1, cropRect, 0)
        // Launch the compute shader, covering partial 8x8 groups at the edges
        GLES31.glDispatchCompute((targetWidth + 7) / 8, (targetHeight + 7) / 8, 1)
        checkGlError("glDispatchCompute")
        // Memory barrier
        GLES31.glMemoryBarrier(GLES31.GL_BUFFER_UPDATE_BARRIER_BIT)

        // Map the buffer and read out its content.
        val outputBuf = GLES31.glMapBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER,
            0,
            bufferSize,
            GLES31.GL_MAP_READ_BIT)
        // If mapping fails the callback is never invoked and no error is raised, so callers cannot
        // assume it always runs.
        if (outputBuf != null && outputBuf is ByteBuffer) {
            outputBuf.order(ByteOrder.nativeOrder())
            // Rewind the buffer, before handing it over.
            outputBuf.rewind()
            val floatBuffer = outputBuf.asFloatBuffer()
            // The FloatBuffer is a view over mapped GL memory; the callback must copy what it
            // needs before returning.
            onBufferAvailable(floatBuffer)
            GLES31.glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER)
        }

        GLES31.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0)
    }

    /**
     * The thread check runs inside the source texture's lock, so a wrong-thread call throws while
     * the lock is held.
     */
    override fun resize(
        sourceTexture: OpenGLTexture,
        cropRect: Rect,
        onBufferAvailable: (FloatBuffer) -> Unit
    ) {
        sourceTexture.locked {
            checkGlThread()
            copyCamTexToSsbo(sourceTexture.id, sourceTexture.transform, cropRect.toFloatArray(), onBufferAvailable)
        }
    }

    /**
     * Reads only one error flag per call and logs it; errors never stop execution.
     */
    private fun checkGlError(op: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "$op: glError $error")
        }
    }
}
