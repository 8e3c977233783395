/*
 * Pairs a tracker with the optional result from one tracking call.
 */
package co.evrivik.tracker

data class FaceTrackerWithResult(
        val tracker: PersistentFaceTracker,
        val result: FaceTrackerResult?)
