/*
 * Checks the face detectors, each of which takes the image and the last tracker result and returns
 * the detector for the next frame paired with a face rect or null. Sequence scripts one rect per
 * frame for the wrappers to work on, and run threads each returned detector into the next call.
 * The tests therefore compare state carried across frames, including frames without a face. Rects
 * are compared as lists of their floats, so equality is by value.
 */
package co.evrivik.tracker.internal

import co.evrivik.math.DummyStabilizer
import co.evrivik.math.Quaternion
import co.evrivik.math.Stabilizer
import co.evrivik.math.Vec
import co.evrivik.math.Vec2
import co.evrivik.tracker.FaceTrackerResult
import co.evrivik.tracker.OpenGLTexture
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FaceDetectorsTest {
    private val image = OpenGLTexture(1, 640, 480)

    /** Gives the rects in turn, one a frame, through its successors. */
    private class Sequence(private val rects: List<Rect?>, private val at: Int = 0) : FaceDetector {
        constructor(vararg rects: Rect?) : this(rects.toList())
        // Asking past the scripted rects throws IndexOutOfBoundsException, so no Sequence may be
        // asked more often than it has rects.
        override fun detect(image: OpenGLTexture, trackerResult: FaceTrackerResult?) =
            Sequence(rects, at + 1) to rects[at]
    }

    /** Holds the first value it is given. */
    private class HoldFirst<T : Vec<T>>(private val first: T? = null) : Stabilizer<T> {
        /**
         * The next stabilizer keeps the same first value, so every later value is replaced by it.
         */
        override fun stabilize(newValue: T) = (first ?: newValue).let { HoldFirst(it) to it }
    }

    /** The rects (as arrays) that the detector gives over as many frames. */
    private fun FaceDetector.run(frames: Int, result: FaceTrackerResult? = null): List<List<Float>?> {
        var detector = this
        return List(frames) {
            // The same result is passed on every frame.
            val (next, rect) = detector.detect(image, result)
            detector = next
            rect?.floatArray()?.toList()
        }
    }

    private fun rect(x: Int, y: Int, w: Int, h: Int) = Rect(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat())
    private fun list(x: Int, y: Int, w: Int, h: Int) = rect(x, y, w, h).floatArray().toList()

    @Test
    fun fallbackAsksTheFallbackOnlyWhenTheMainDetectorFindsNothing() {
        val detector = FaceDetectorFallback(Sequence(null, rect(1, 1, 1, 1), null), Sequence(rect(2, 2, 2, 2), rect(3, 3, 3, 3)))
        // The fallback's second rect appears on frame 3, so the fallback was not advanced on frame
        // 2, when the main detector found rect 1.
        assertEquals(listOf(list(2, 2, 2, 2), list(1, 1, 1, 1), list(3, 3, 3, 3)), detector.run(3))
    }

    @Test
    fun expanderGrowsAroundTheCentreAndVerticalOffsetShiftsByTheHeight() {
        val detector = FaceDetectorVerticalOffset(-0.1f, FaceDetectorExpander(1.5f, Sequence(rect(10, 20, 40, 40), null, rect(0, 0, 100, 100))))
        // 40×40 at (10,20) grows 1.5 times about its centre (30,40) to 60×60 at (0,10), then moves
        // by −0.1 × 60 = −6 to y 4. 100×100 becomes 150×150 at (−25,−25) and moves by −15 to −40.
        // A null passes through both.
        assertEquals(listOf(list(0, 4, 60, 60), null, list(-25, -40, 150, 150)), detector.run(3))
    }

    @Test
    fun trackerResultDetectorTurnsAFaceBackIntoASquareRect() {
        fun result(confidence: Float) = FaceTrackerResult(
            mapOf(), Vec2(), 1f, Quaternion(), confidence, Vec2(640, 480),
            rect(100, 200, 200, 200), Vec2(0.5f, 0.25f), 0.5f,
        )
        // the centre is at (0.5, 0.25) of the rect with y up, so 0.75 of its height from its top
        assertEquals(listOf(list(150, 300, 100, 100)), FaceDetectorTrackerResult().run(1, result(0.9f)))
        // Confidence 0.3 counts as no face, and a null result gives null as well.
        assertEquals(listOf(null), FaceDetectorTrackerResult().run(1, result(0.3f)))
        assertNull(FaceDetectorTrackerResult().detect(image, null).second)
    }

    @Test
    fun stabilizedSmoothsOriginAndExtentApartAndKeepsStateOverFramesWithoutAFace() {
        val detector = FaceDetectorStabilized(HoldFirst(), DummyStabilizer(), Sequence(rect(1, 2, 3, 4), null, rect(5, 6, 7, 8)))
        // The origin stabilizer holds (1,2) across the empty frame, while the size stabilizer
        // passes 7×8 through.
        assertEquals(listOf(list(1, 2, 3, 4), null, list(1, 2, 7, 8)), detector.run(3))
    }

    @Test
    fun thresholdStabilizedKeepsTheAcceptedRectUntilAnEdgeMovesPastTheThreshold() {
        val rects = Sequence(rect(0, 0, 10, 10), null, rect(2, 2, 10, 10), rect(4, 0, 10, 10), rect(6, 0, 10, 10), rect(6, 0, 16, 10))
        // each rect is compared with the last accepted one, not the last detected one
        assertEquals(
            listOf(list(0, 0, 10, 10), null, list(0, 0, 10, 10), list(0, 0, 10, 10), list(6, 0, 10, 10), list(6, 0, 16, 10)),
            FaceDetectorThresholdStabilized(5.0, rects).run(6),
        )
    }
}
