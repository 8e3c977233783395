/*
 * Checks small shared helpers: padded number and line formatting, hex colour parsing into a Try
 * with specific error messages, list dropping, a callback run after garbage collection, and image
 * containers that share one size.
 */
package co.evrivik.system

import co.evrivik.crypto.toHexString
import co.evrivik.image.ImageCube
import co.evrivik.image.ImageList
import co.evrivik.image.PixelComponents
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HelpersTest {
    @Test
    fun numbersAndLinesArePaddedForDisplay() {
        assertEquals("007", 7.format(3))
        // A number wider than the width is left whole. Below, the trailing newline yields an empty
        // third line, still numbered 02.
        assertEquals("1234", 1234.format(2))
        assertEquals("  5", 5.format(3, ' '))
        assertEquals("00: first\n01: second\n02: ", "first\nsecond\n".numberedLines(2))
    }

    @Test
    fun hexColorReadsRgbAndRgbaWithOptionalHash() {
        val orange = "#FF8000".hexColor().getOrThrow()
        // Each channel byte is divided by 255, so 80 hex gives 128/255, and alpha is 1 when only
        // six digits are given.
        assertArrayEquals(floatArrayOf(1f, 128 / 255f, 0f, 1f), floatArrayOf(orange.r, orange.g, orange.b, orange.a), 1e-6f)
        val translucent = " 00ff0080 ".hexColor().getOrThrow()
        assertArrayEquals(floatArrayOf(0f, 1f, 0f, 128 / 255f), floatArrayOf(translucent.r, translucent.g, translucent.b, translucent.a), 1e-6f)
        // A wrong length, empty input or doubled hash fails the format check, whereas the right
        // length with bad digits names the failing channel.
        for (bad in listOf("#FFF", "#FF80001", "", "##FF8000")) {
            assertTrue(bad, bad.hexColor().exception!!.message!!.startsWith("Incorrect format of $bad"))
        }
        assertEquals("Failed to parse green channel from #FFZZ00", "#FFZZ00".hexColor().exception?.message)
        assertEquals("Failed to parse alpha channel from FF8000ZZ", "FF8000ZZ".hexColor().exception?.message)
    }

    @Test
    fun dropLastAndHexStrings() {
        assertEquals(listOf(1, 2), listOf(1, 2, 3).dropLast(1))
        assertEquals(emptyList<Int>(), setOf(1, 2).dropLast(5))
        assertTrue(runCatching { listOf(1).dropLast(-1) }.exceptionOrNull() is IllegalArgumentException)
        assertEquals("000aff7f", ubyteArrayOf(0u, 10u, 255u, 127u).toHexString())
    }

    /**
     * Creating the object inside this call leaves no local variable in the test holding it, so it
     * can become unreachable.
     */
    private fun registerGarbage(registry: FinalizationRegistry, finalized: CountDownLatch) = registry.register(Any()) { finalized.countDown() }

    @Test
    fun finalizationRegistryRunsTheFinalizerOnlyOnceItsObjectIsCollected() {
        val registry = FinalizationRegistry(20)
        val kept = Any()
        val keptFinalized = CountDownLatch(1)
        registry.register(kept) { keptFinalized.countDown() }
        val finalized = CountDownLatch(1)
        registerGarbage(registry, finalized)
        var done = false
        // System.gc is only a request, so collection is retried up to 100 times, with a 100 ms
        // wait each.
        for (i in 0 until 100) {
            System.gc()
            if (finalized.await(100, TimeUnit.MILLISECONDS)) { done = true; break }
        }
        assertTrue(done)
        assertFalse(keptFinalized.await(100, TimeUnit.MILLISECONDS))
        // Keeps 'kept' reachable up to here, so its finalizer must not have run by the check
        // above.
        java.lang.ref.Reference.reachabilityFence(kept)
    }

    @Test
    fun imageListsAndCubesShareOneSizePerImage() {
        val list = ImageList.RawFloat(4, 2, listOf(FloatArray(8), FloatArray(8)), PixelComponents.R)
        assertEquals(listOf(4 to 2, 4 to 2), list.images.map { it.width to it.height })
        val faces = List(6) { IntArray(9) { i -> it * 10 + i } }
        val cube = ImageCube.RawInt(3, faces[0], faces[1], faces[2], faces[3], faces[4], faces[5])
        val cubeFaces = listOf(cube.xPos, cube.xNeg, cube.yPos, cube.yNeg, cube.zPos, cube.zNeg)
        assertEquals(List(6) { 3 to 3 }, cubeFaces.map { it.width to it.height })
        // List equality compares the arrays by identity, so each face holds the very array passed
        // in, in the order xPos, xNeg, yPos, yNeg, zPos, zNeg.
        assertEquals(faces, cubeFaces.map { it.data })
    }
}
