/*
 * Tests the functional helpers: Try chains and combinators, tuples of values or of Trys, flazy,
 * LateInit, and the Once and OnceSynchronized holders. Each test builds small values, runs them
 * through a chain and compares the exact results, including error messages and which error wins
 * when several are present. The last test starts eight tasks on four threads at once to show that
 * the synchronized holder calls its producer only once.
 */
package co.evrivik.functional

import co.evrivik.system.Once
import co.evrivik.system.OnceSynchronized
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class FunctionalTest {
    @Test
    fun tryCarriesAValueOrTheErrorThroughAChain() {
        // "41" parses to 41, map makes 42, and flatMap takes the positive branch, giving "42".
        val parsed = Try { "41".toInt() }.map { it + 1 }.flatMap { if (it > 0) Try.success("$it") else Try.error("negative") }
        assertEquals(Try.success("42"), parsed)
        val failed = Try("reading config") { "x".toInt() }
        // The message is the context, a colon, then the original exception's toString; the
        // original is kept as the cause.
        assertEquals("reading config: java.lang.NumberFormatException: For input string: \"x\"", failed.exception?.message)
        assertTrue(failed.exception?.cause is NumberFormatException)
        // map on an error returns an equal error without calling its function.
        assertEquals(failed, failed.map { it + 1 })
        assertEquals(-1, failed.catch { -1 })
        assertEquals(7, failed.or { Try.success(7) }.getOrThrow())
        assertEquals(Try.success(3), Try.success(Try.success(3)).flatten())
        assertTrue(runCatching { failed.getOrThrow() }.exceptionOrNull() is Exception)
    }

    @Test
    fun allStopsAtTheFirstErrorInListOrder() {
        val items = listOf(Try.success(1), Try.error("first"), Try.success(3), Try.error("second"))
        // The scan stops at the first error in list order, so "second" is never reported.
        assertEquals("first", Try.all(items).exception?.message)
        assertEquals(Try.success(listOf(1, 2)), Try.all(listOf(Try.success(1), Try.success(2))))
        assertEquals(Try.success(emptyList<Int>()), Try.all(listOf<Try<Int>>()))
        assertEquals(Try.success(tuple(1, "b")), tuple(Try.success(1), Try.success("b")).tryAll())
        assertEquals("e1", tuple(Try.success(1), Try.error<String>("e1"), Try.error<Int>("e2")).tryAll().exception?.message)
        // v is a success and e an error; the four pairs take the four branches of
        // matchCombinations in turn, by which positions succeeded.
        val outcomes = listOf(Try.success(1), Try.error<Int>("x")).let { (v, e) ->
            listOf(tuple(v, v), tuple(v, e), tuple(e, v), tuple(e, e)).map {
                it.matchCombinations({ _, _ -> "both" }, { _, _ -> "first" }, { _, _ -> "second" }, { _, _ -> "none" })
            }
        }
        assertEquals(listOf("both", "first", "second", "none"), outcomes)
    }

    @Test
    fun tuplesZipUnzipCollapseAndApply() {
        val pairs = tuple(listOf(1, 2, 3), listOf("A", "B", "C")).zip()
        assertEquals(listOf(tuple(1, "A"), tuple(2, "B"), tuple(3, "C")), pairs)
        assertEquals(tuple(listOf(1, 2, 3), listOf("A", "B", "C")), pairs.unzip())
        assertEquals(tuple(1, "x", 2.0), tuple<Int?, String?, Double?>(1, "x", 2.0).all())
        // all on a tuple gives null as soon as any element is null.
        assertNull(tuple<Int?, String?>(1, null).all())
        assertEquals("3a", tuple(3, "a") applyTo { n: Int, s: String -> "$n$s" })
    }

    @Test
    fun lazyValuesAndLateInitAreFilledOnce() {
        var computed = 0
        val value by flazy { ++computed }
        assertEquals(listOf(1, 1), listOf(value, value))
        // A null result is not remembered, so it is computed again.
        var nullCalls = 0
        // Used directly as a delegate object, each read of value calls the producer again while
        // the result is null.
        val nothing = flazy<String?> { nullCalls++; null }
        nothing.value
        nothing.value
        assertEquals(2, nullCalls)

        var early: LateInit<String>? = null
        // The first function receives the LateInit before it is filled and returns the service;
        // init.get() works once create has filled it, which service() and early show.
        val service = LateInit.create({ init: LateInit<String> -> early = init; { "uses ${init.get()}" } }, { _ -> "config" })
        assertEquals("uses config", service())
        assertEquals("config", early!!.get())
        // Calling get() inside the first function, before the value is set, throws
        // IllegalStateException out of create.
        val unset = runCatching { LateInit.create({ init: LateInit<Int> -> init.get() }, { it }) }
        assertTrue(unset.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun onceRunsItsProducerOnceEvenFromManyThreads() {
        val once = Once<Any>()
        val made = once.get { Any() }
        assertSame(made, once.get { Any() })

        val synchronizedOnce = OnceSynchronized<Int>()
        val calls = AtomicInteger()
        val pool = Executors.newFixedThreadPool(4)
        val start = CountDownLatch(1)
        // The latch releases all eight tasks together and the 50 ms sleep keeps the producer busy,
        // so the tasks overlap; every one must still see 1.
        val results = (0 until 8).map { pool.submit<Int> { start.await(); synchronizedOnce.get { Thread.sleep(50); calls.incrementAndGet() } } }
        start.countDown()
        assertEquals(List(8) { 1 }, results.map { it.get(10, TimeUnit.SECONDS) })
        assertEquals(1, calls.get())
        pool.shutdown()
    }
}
