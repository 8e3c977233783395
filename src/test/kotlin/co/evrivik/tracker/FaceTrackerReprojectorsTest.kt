/*
 * Checks two ways of turning a face's normalized image position and scale into a 3D position and
 * scale. One places the face at a fixed depth; the other derives the depth from how large the face
 * appears. The variants taking rendering and image sizes must equal the aspect-ratio versions fed
 * a position and scale adjusted for each fill mode.
 */
package co.evrivik.tracker

import co.evrivik.image.FillMode
import co.evrivik.math.Vec2
import co.evrivik.math.Vec3
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FaceTrackerReprojectorsTest {
    private val at = Vec2(0.75f, 0.25f)

    private fun assertReprojects(expected: FaceTrackerReprojector.Result, actual: FaceTrackerReprojector.Result) {
        assertArrayEquals(expected.spatialPosition.floatArray(), actual.spatialPosition.floatArray(), 1e-4f)
        assertEquals(expected.spatialScale, actual.spatialScale, 1e-4f)
    }

    private fun result(x: Float, y: Float, z: Float, scale: Float) =
        FaceTrackerReprojector.Result(Vec3(x, y, z), scale)

    @Test
    fun fixedZPlacesTheFaceOnThePlaneThatTheViewSpansAtZ() {
        // 90 degrees at z = 2 spans 4 high and 8 wide; the avatar 1 wide is 1/8 of that
        val face = FaceTrackerResult.EMPTY.withNewImagePositionAndScale(at, 0.5f)
        // Here x = (0.75 − 0.5) × 8 = 2 and y = (0.25 − 0.5) × 4 = −1 on z = −2. A face half of
        // the 8 width is 4 avatar widths.
        assertReprojects(result(2f, -1f, -2f, 4f), FaceTrackerReprojectors.fixedZReprojector(90f, 2f, 1f, 2f).reproject(face))
    }

    @Test
    fun fixedScaleMovesTheFaceAwayAsItShrinks() {
        // 90 degrees spans a height of 1 at depth 0.5; a face half the image's size sits at 1.5
        val reprojector = FaceTrackerReprojectors.fixedScaleReprojector(90f, 2f, 1f, 3f)
        assertReprojects(result(1.5f, -0.75f, -1.5f, 3f), reprojector.reproject(at, 0.5f))
        // Halving the face doubles the depth to 3, x and y double with it, and the scale stays 3.
        assertReprojects(result(3f, -1.5f, -3f, 3f), reprojector.reproject(at, 0.25f))
    }

    @Test
    fun fillModesMapTheImageOntoTheRenderingsAspect() {
        val wide = FaceTrackerReprojectors.fixedZReprojector(60f, 16f / 9, 1f, 2f)
        val tall = FaceTrackerReprojectors.fixedZReprojector(60f, 9f / 16, 1f, 2f)
        fun fill(mode: FillMode, w: Int, h: Int) = FaceTrackerReprojectors.fixedZReprojector(60f, w, h, 640, 480, mode, 1f, 2f)
        // a 4:3 image in a 16:9 rendering: Zoom crops its top and bottom, Shrink leaves bars beside it
        assertReprojects(wide.reproject(at, 0.5f), fill(FillMode.Stretch, 1600, 900).reproject(at, 0.5f))
        // Zoom shows 3/4 of the image's height, so y = 0.5 + (0.25 − 0.5) / 0.75 = 1/6. Shrink
        // shows the image at 3/4 width, so x = 0.5 + 0.25 × 0.75 = 0.6875 and the scale is 0.5 ×
        // 0.75 = 0.375.
        assertReprojects(wide.reproject(Vec2(0.75f, 1f / 6), 0.5f), fill(FillMode.Zoom, 1600, 900).reproject(at, 0.5f))
        assertReprojects(wide.reproject(Vec2(0.6875f, 0.25f), 0.375f), fill(FillMode.Shrink, 1600, 900).reproject(at, 0.5f))
        // in a 9:16 rendering: Zoom crops its sides and enlarges the face, Shrink leaves bars above and below
        val k = (4f / 3) / (9f / 16)
        assertReprojects(tall.reproject(Vec2(0.25f * k + 0.5f, 0.25f), 0.5f * k), fill(FillMode.Zoom, 900, 1600).reproject(at, 0.5f))
        assertReprojects(tall.reproject(Vec2(0.75f, 0.5f - 0.25f / k), 0.5f), fill(FillMode.Shrink, 900, 1600).reproject(at, 0.5f))
        val scaled = FaceTrackerReprojectors.fixedScaleReprojector(60f, 16f / 9, 1f, 1f)
        assertReprojects(scaled.reproject(Vec2(0.6875f, 0.25f), 0.375f),
            FaceTrackerReprojectors.fixedScaleReprojector(60f, 1600, 900, 640, 480, FillMode.Shrink, 1f, 1f).reproject(at, 0.5f))
    }
}
