/*
 * Reports GPU acceleration as available exactly when an OpenCL library loads.
 */
@file:JvmName("TfLiteModelKt")

package co.evrivik.tracker.internal

import co.evrivik.tracker.FaceTracker

fun FaceTracker.Companion.isGPUAccelerationAvailable(): Boolean = TfLiteModel.checkOpenCLAvailable()
