/*
 * Draws an external OES camera-style texture onto a full-screen quad at a fixed target size,
 * cropping and applying the texture's own transform in the vertex shader. Everything from shader
 * compilation to the offscreen framebuffer and the reusable byte and float buffers is created in
 * init, so construction must happen on a thread with a current GL context, and every later call
 * must happen on that same thread. Both public entry points go through resizeInternal; only the
 * callback path draws into targetFbo, reads the pixels back and converts them to floats in native
 * code. The same readback and output buffers are reused on every call.
 */
package co.evrivik.tracker.internal

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLU
import android.util.Log
import co.evrivik.tracker.OpenGLTexture
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * OpenGL ES 2.0 Pipline for resizing an external OES texture.
 */
class ResizerGL20(val targetWidth: Int, val targetHeight: Int, val targetChannels: Int) : ResizerImpl {

  companion object {
    init {
      // Runs once, when the class is first used, and makes the native byteImageToFloatImage
      // available.
      System.loadLibrary("evrivik-jni")
    }
  }

  private val TAG = "OpenGLResizer20"

  // language=glsl
  private val VERTEX_SHADER = """
      attribute vec2 vPosition;
      attribute vec2 a_texCoord;
      varying vec2 v_texCoord;
      uniform mat4 u_xform;
      uniform vec4 u_cropRect;
      void main() {
        gl_Position = vec4(vPosition, 0.0, 1.0);
        v_texCoord = a_texCoord;
        v_texCoord.y = 1.0 - v_texCoord.y;
        v_texCoord = (v_texCoord * u_cropRect.zw + u_cropRect.xy);
        v_texCoord = (u_xform * vec4(v_texCoord, 1.0, 1.0)).xy;
      }
      """.trimIndent() + "\n"

  // language=glsl
  private val FRAGMENT_SHADER = """
      #extension GL_OES_EGL_image_external : require
      precision mediump float;
      uniform samplerExternalOES s_texture;
      varying vec2 v_texCoord;
      void main() {
        gl_FragColor = texture2D(s_texture, v_texCoord);
      }
      """.trimIndent() + "\n"

  /**
   * Pairs vertex by vertex with QUAD_VERTICES as two triangles. The shader flips y, then applies
   * coord * crop.zw + crop.xy, so with a crop of (0.25, 0, 0.5, 1) an x of 0..1 samples
   * 0.25..0.75.
   */
  private val TEXTURE_VERTICES = floatArrayOf(
    0.0f, 0.0f,
    0.0f, 1.0f,
    1.0f, 1.0f,
    1.0f, 1.0f,
    1.0f, 0.0f,
    0.0f, 0.0f,
  )

  /**
   * Clip-space corners spanning the whole viewport, so the quad covers every target pixel.
   */
  private val QUAD_VERTICES = floatArrayOf(
    -1.0f, -1.0f,
    -1.0f, 1.0f,
    1.0f, 1.0f,
    1.0f, 1.0f,
    1.0f, -1.0f,
    -1.0f, -1.0f,
  )

  private val FLOAT_SIZE_BYTES = 4
  private val cropRect = FloatArray(4).apply { this[2] = 1f; this[3] = 1f }

  internal val programId: Int
  internal val uniformTextureHandle: Int
  internal val attributeTexCoordHandle: Int
  internal val attributePositionHandle: Int
  internal val uniformTransformHandle: Int
  internal val uniformCropRectHandle: Int

  /**
   * An RGB8 texture of targetWidth x targetHeight, used as the colour attachment of targetFbo.
   */
  private val targetTexture: Int

  internal val targetFbo: Int
  /**
   * Holds 3 bytes per pixel to match the GL_RGB/GL_UNSIGNED_BYTE readback; for 224x224 that is
   * 150528 bytes.
   */
  internal val readbackData: ByteBuffer

  /**
   * Sized for targetChannels 4-byte floats per pixel, e.g. 224x224x3 gives 602112 bytes,
   * regardless of the fixed 3-byte readback.
   */
  private val outputData: ByteBuffer

  init {
    val textureBuffer = ByteBuffer.allocateDirect(TEXTURE_VERTICES.size * FLOAT_SIZE_BYTES)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()
    textureBuffer.put(TEXTURE_VERTICES).position(0)

    val quadBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.size * FLOAT_SIZE_BYTES)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()
    quadBuffer.put(QUAD_VERTICES).position(0)

    programId = createShaderProgram()
    uniformTextureHandle = GLES20.glGetUniformLocation(programId, "s_texture")
    attributeTexCoordHandle = GLES20.glGetAttribLocation(programId, "a_texCoord")
    attributePositionHandle = GLES20.glGetAttribLocation(programId, "vPosition")
    uniformTransformHandle = GLES20.glGetUniformLocation(programId, "u_xform")
    uniformCropRectHandle = GLES20.glGetUniformLocation(programId, "u_cropRect")
    checkGlError("uniform bindings")

    targetTexture = createTexture(targetWidth, targetHeight)
    checkGlError("texture creation")

    GLES20.glUseProgram(programId)

    // glVertexAttribPointer records whichever buffer is bound at that moment, so each attribute
    // keeps its own buffer even though the second call rebinds GL_ARRAY_BUFFER.
    createBuffer(textureBuffer, attributeTexCoordHandle)
    createBuffer(quadBuffer, attributePositionHandle)

    // createFramebuffer leaves targetFbo bound when init returns.
    targetFbo = createFramebuffer(targetTexture)

    readbackData = ByteBuffer.allocateDirect(targetWidth * targetHeight * 3)
      .order(ByteOrder.nativeOrder())

    outputData = ByteBuffer.allocateDirect(targetWidth * targetHeight * targetChannels * FLOAT_SIZE_BYTES)
      .order(ByteOrder.nativeOrder())
  }

  private fun createBuffer(buffer: FloatBuffer, location: Int) {
    // limit() counts floats, so 12 floats give 48 bytes.
    val size: Int = buffer.limit() * FLOAT_SIZE_BYTES
    // Generate a handle for the array buffer
    val bufferHandles = IntArray(1)
    GLES20.glGenBuffers(1, bufferHandles, 0)
    checkGlError("glGenBuffers")
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandles[0])
    // Pass in the data to the buffer
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, buffer, GLES20.GL_STATIC_DRAW)
    checkGlError("glBufferData")
    // Enable the attribute and link the buffer
    GLES20.glEnableVertexAttribArray(location)
    checkGlError("glEnableVertexAttribArray")
    // Two floats per vertex, tightly packed (stride 0), read from offset 0 of the buffer bound
    // above.
    GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, 0)
    checkGlError("glVertexAttribPointer")
  }

  private fun createTexture(width: Int, height: Int): Int {
    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    // A null pointer allocates storage without uploading pixels; the texture is only ever written
    // by drawing.
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
                        width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
    return textures[0]
  }

  private fun createFramebuffer(fboTexture: Int): Int {
    val framebuffer = IntArray(1)
    GLES20.glGenFramebuffers(1, framebuffer, 0)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0])
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                                  GLES20.GL_TEXTURE_2D, fboTexture, 0)
    val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
    // An incomplete framebuffer is only logged; its id is still returned and used.
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      Log.e(TAG, "Cannot create framebuffer, status=" + status)
    }
    return framebuffer[0]
  }

  /**
   * Returns 0 if the shader cannot be created or compiled, after logging the info log.
   */
  private fun loadShader(shaderType: Int, source: String): Int {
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
    } else {
      Log.e(TAG, "Could not create shader $shaderType")
    }
    return shader
  }

  private fun createShaderProgram(): Int {
    val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
    val pixelShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
    val program = GLES20.glCreateProgram()
    if (program == 0) {
      checkGlError("glCreateProgram")
      val str = "shader - cannot create program $program"
      Log.i(TAG, str)
      throw RuntimeException(str)
    }
    GLES20.glAttachShader(program, vertexShader)
    checkGlError("glAttachShader")
    GLES20.glAttachShader(program, pixelShader)
    checkGlError("glAttachShader")
    GLES20.glLinkProgram(program)
    // Attached shaders stay alive until the program itself is deleted, so deleting them right
    // after linking only drops these handles.
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(pixelShader)
    val linkStatus = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
    // On a link failure the program is deleted and a RuntimeException escapes from init, so no
    // instance is built.
    if (linkStatus[0] == 0) {
      val str = "shader - link error - log: " + GLES20.glGetProgramInfoLog(program)
      Log.i(TAG, str)
      GLES20.glDeleteProgram(program)
      throw RuntimeException(str)
    }
    return program
  }

  /** Copy the read-back pixel data to the output buffer, converting from
   * bytes to floats.
   */
  private fun copyCamTexToOutput(pixelBuffer: ByteBuffer, outputBuffer: ByteBuffer) {
    // Resets both positions to 0 so the conversion starts at the first pixel on every call.
    pixelBuffer.rewind()
    outputBuffer.rewind()
    byteImageToFloatImage(pixelBuffer, outputBuffer)
  }

  /**
   * Resize an OpenGL Full Screen Quad.
   *
   * @param sourceTexture OpenGL Texture to resize.
   * @param cropRect Crop Rect.
   * Incoming [sourceTexture] is cropped then resized.
   * @param onBufferAvailable Called from this thread when the
   * resized image is available.
   */
  override fun resize(sourceTexture: OpenGLTexture,
                      cropRect: Rect,
                      onBufferAvailable: (FloatBuffer) -> Unit) {
    resizeInternal(sourceTexture, cropRect, onBufferAvailable)
  }

  /**
   * Resize an OpenGL Full Screen Quad.
   *
   * @param sourceTexture OpenGL Texture to resize.
   * @param cropRect (Optional) Crop Rect. Incoming image is cropped then resized.
   */
  fun resizeToCurrentFramebuffer(sourceTexture: OpenGLTexture,
                                 cropRect: Rect = Rect.FULL) = resizeInternal(sourceTexture, cropRect, null)

  /**
   * Resize an OpenGL Full Screen Quad.
   *
   * @param sourceTexture OpenGL Texture to resize.
   * @param cropRect Crop Rect. Incoming image is cropped then resized.
   * @param onBufferAvailable (Optional) onBufferAvailable to be called from this thread when the
   * resized image is available.
   */
  private fun resizeInternal(sourceTexture: OpenGLTexture,
                             cropRect: Rect,
                             onBufferAvailable: ((FloatBuffer) -> Unit)?) {
    // All GL work that touches the source texture runs inside this block; the byte-to-float
    // conversion and the callback run after it.
    sourceTexture.locked {
      if (onBufferAvailable != null) {
        // Without a callback nothing is bound here, so the quad goes to whatever framebuffer the
        // caller has bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFbo)
      }

      GLES20.glUseProgram(programId)
      checkGlError("glUseProgram")

      // The scaling comes from rasterising the full quad into a viewport of exactly the target
      // size.
      GLES20.glViewport(0, 0, targetWidth, targetHeight)
      checkGlError("glViewport")

      // The shader applies this matrix after the crop, to coordinates that have already been
      // cropped.
      GLES20.glUniformMatrix4fv(uniformTransformHandle, 1, false, sourceTexture.transform, 0)
      checkGlError("glUniformMatrix4fv")

      // The shader uses the first two components as an offset and the last two as a scale.
      GLES20.glUniform4fv(uniformCropRectHandle, 1, cropRect.toFloatArray(), 0)
      checkGlError("glUniformMatrix4fv")

      // With blending and depth testing off, drawn pixels replace whatever the target held.
      GLES20.glDisable(GLES20.GL_BLEND)
      checkGlError("setup blending")

      GLES20.glDisable(GLES20.GL_DEPTH_TEST)
      checkGlError("setup depth test")

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      checkGlError("setup active texture")

      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceTexture.id)
      checkGlError("setup OES texture")

      // Points the sampler at unit 0, the unit made active above.
      GLES20.glUniform1i(uniformTextureHandle, 0)
      checkGlError("setup texture uniform")

      GLES20.glEnableVertexAttribArray(attributeTexCoordHandle)
      checkGlError("setup texture coordinates array")

      GLES20.glEnableVertexAttribArray(attributePositionHandle)
      checkGlError("setup vertex position array")

      // Six vertices make the two triangles of the quad.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
      checkGlError("glDrawArrays")

      if (onBufferAvailable != null) {
        // Reads from targetFbo, which is still bound here, into the fixed RGB byte buffer.
        GLES20.glReadPixels(0, 0, targetWidth, targetHeight, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, readbackData)
        checkGlError("glReadPixels")
      }

      // Both paths end with the default framebuffer 0 bound, so a framebuffer the caller had bound
      // is not restored.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
      checkGlError("glBindFramebuffer")

      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
      checkGlError("glBindTexture")
    }

    if (onBufferAvailable != null) {
      copyCamTexToOutput(readbackData, outputData)
      // The view shares outputData's memory, so its contents hold only until the next resize call
      // overwrites them.
      val floatOutputData = outputData.asFloatBuffer()
      onBufferAvailable(floatOutputData)
    }
  }

  /**
   * Only logs and never throws, so drawing continues after a GL error.
   */
  internal fun checkGlError(op: String) {
    val error = GLES20.glGetError()
    if (error != GLES20.GL_NO_ERROR) {
      val errorDescription = GLU.gluErrorString(error)
      Log.e(TAG, "$op: glError $error: $errorDescription")
    }
  }

  /**
   * Implemented in the native library loaded by the companion object.
   */
  private external fun byteImageToFloatImage(inputBuffer: ByteBuffer, outputBuffer: ByteBuffer)
}
