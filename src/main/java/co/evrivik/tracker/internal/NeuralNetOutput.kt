/*
 * Holds a network's named float outputs plus an optional debug input texture.
 */
package co.evrivik.tracker.internal

import co.evrivik.tracker.OpenGLTexture

class NeuralNetOutput(val outputs: Map<String, FloatArray>, val debugInput: OpenGLTexture? = null)
