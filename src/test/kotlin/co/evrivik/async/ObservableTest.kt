/*
 * Tests Observable streams: map and filter, late subscribers, all, tryAll, zip, flatMap, and
 * streams built from futures or combined with any. Source keeps the fire and end functions an
 * Observable hands to its constructor block, so each test pushes values and ends streams by hand
 * in a chosen order. Errors thrown on pool threads would not reach JUnit, so each test installs a
 * default uncaught-exception handler that collects them and restores the previous one afterwards;
 * assertNoPoolErrors waits, then requires that list to be empty.
 */
package co.evrivik.async

import co.evrivik.functional.Try
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ObservableTest {
    private val wait = 10_000
    /**
     * Synchronized because pool threads add to it while the test thread reads it.
     */
    private val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /** A stream the test drives by hand: its fire and end. */
    private class Source<T> {
        lateinit var fire: (T) -> Unit
        lateinit var end: () -> Unit
        /**
         * The lateinit fields rely on the constructor block running, and setting them, before
         * observable is assigned.
         */
        val observable = Observable<T> { f, e -> fire = f; end = e }
    }

    @Before
    fun catchPoolErrors() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
    }

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /** Gives queued end() calls time to run, then checks none of them failed. */
    private fun assertNoPoolErrors() {
        threadSleep(300)
        assertEquals(emptyList<Throwable>(), uncaught.toList())
    }

    @Test
    fun mappedAndFilteredStreamDeliversValuesAndEnds() {
        val source = Source<Int>()
        val seen = mutableListOf<Int>()
        // 1, 2 and 3 become 10, 20 and 30, and 20 is filtered out, so the subscriber sees 10 and
        // 30.
        val stream = source.observable.map { it * 10 }.filter { it != 20 }
        stream.subscribe { seen.add(it) }
        listOf(1, 2, 3).forEach(source.fire)
        source.end()
        // last resolves only after end(), with the final delivered value.
        assertEquals(30, stream.last.waitFor(wait))
        assertEquals(listOf(10, 30), seen)
    }

    @Test
    fun subscribersGetTheLatestValueAndAFailingOneDoesNotStopOthers() {
        val source = Source<String>()
        // This observer throws on every value; the later subscriber still receives each one.
        source.observable.subscribe { throw IllegalStateException("observer fails") }
        source.fire("a")
        val late = mutableListOf<String>()
        val observer: (String) -> Unit = { late.add(it) }
        // Subscribing delivers the current value at once, which is how "a", fired earlier, reaches
        // late.
        source.observable.subscribe(observer)
        source.fire("b")
        source.observable.unsubscribe(observer)
        source.fire("c")
        assertEquals(listOf("a", "b"), late)
        // first on a stream that already has a value resolves to that value ("c"), not to the next
        // one fired.
        val first = source.observable.first
        source.fire("d")
        assertEquals("c", first.waitFor(wait))
    }

    @Test
    fun allWaitsForEverySourceThenFiresTheLatestOfEachAndEndsOnce() {
        val a = Source<Int>()
        val b = Source<Int>()
        // all emits nothing until every source has a value, then the latest of each on every
        // change: [2, 10] when b fires, and [3, 10] after.
        val all = listOf(a.observable, b.observable).all()
        val seen = mutableListOf<List<Int>>()
        all.subscribe { seen.add(it) }
        a.fire(1)
        a.fire(2)
        assertEquals(emptyList<List<Int>>(), seen)
        b.fire(10)
        a.fire(3)
        assertEquals(listOf(listOf(2, 10), listOf(3, 10)), seen)
        a.end()
        // With one source still open, last stays unresolved.
        assertNull(all.last.waitFor(200))
        b.end()
        assertEquals(listOf(3, 10), all.last.waitFor(wait))
        assertNoPoolErrors()
        val (n, s) = Observable.all(Observable(1), Observable("x")).last.waitFor(wait)!!
        assertEquals(1 to "x", n to s)
        // An empty list of sources ends with an empty list instead of never ending.
        assertEquals(emptyList<Int>(), Observable.all(listOf<Observable<Int>>()).last.waitFor(wait))
    }

    @Test
    fun tryAllStopsAtTheFirstError() {
        // The first error in list order, "x", is the value; "y" is never chosen.
        val all = listOf(Observable(Try.success(1)), Observable<Try<Int>>(Try.error("x")), Observable<Try<Int>>(Try.error("y"))).tryAll()
        assertEquals("x", all.value?.exception?.message)
    }

    @Test
    fun zipEndsWithItsSourceOnce() {
        val source = Source<Int>()
        // zipSecond pairs each value with the given constant as second; zipFirst puts the constant
        // first.
        val zipped = source.observable.zipSecond("s")
        val first = source.observable.zipFirst("f")
        source.fire(1)
        source.fire(2)
        source.end()
        assertEquals(2 to "s", zipped.last.waitFor(wait))
        assertEquals("f" to 2, first.last.waitFor(wait))
        // A source that ends without a value still ends the zip.
        val empty = Observable<Int> { _, end -> end() }.zipSecond("s")
        empty.last.waitFor(wait)
        // last is resolved once the zip has ended.
        assertTrue(empty.last.resolved)
        assertNoPoolErrors()
    }

    @Test
    fun flatMapFollowsTheNewestInnerStreamAndEndsAfterOuterAndInner() {
        val outer = Source<Int>()
        val inners = listOf(Source<String>(), Source<String>())
        val seen = mutableListOf<String>()
        // flatMap follows only the inner stream of the latest outer value, so "stale" from
        // inners[0] after the switch to 1 is dropped.
        val flat = outer.observable.flatMap { inners[it].observable }
        flat.subscribe { seen.add(it) }
        outer.fire(0)
        inners[0].fire("a")
        outer.fire(1)
        inners[0].fire("stale")
        inners[1].fire("b")
        assertEquals(listOf("a", "b"), seen)
        outer.end()
        // The outer stream has ended but the current inner stream has not, so last is still
        // pending.
        assertNull(flat.last.waitFor(200))
        inners[1].end()
        assertEquals("b", flat.last.waitFor(wait))
        // Inner streams that ended before the outer one: the outer end ends the result.
        assertEquals(300, Observable(3).flatMap { Observable(it * 100) }.last.waitFor(wait))
        assertNoPoolErrors()
    }

    @Test
    fun futuresPublishInCompletionOrderAndAnyEndsAfterAllSources() {
        var fulfill: ((Int) -> Unit)? = null
        val slow = Future<Int> { fulfill = it }
        // A stream built from futures publishes in completion order: Future(2) first, then 1 once
        // slow is fulfilled, which also makes 1 the last value.
        val stream = Observable(slow, Future(2))
        assertEquals(2, stream.first.waitFor(wait))
        fulfill!!(1)
        assertEquals(1, stream.last.waitFor(wait))
        val source = Source<Int>()
        // any forwards each value from any of its sources and ends only when all of them have
        // ended; Observable(5) has already ended, so only source keeps it open.
        val any = Observable.any(listOf(source.observable, Observable(5)))
        source.fire(6)
        assertEquals(6, any.value)
        assertNull(any.last.waitFor(200))
        source.end()
        any.last.waitFor(wait)
        assertTrue(any.last.resolved)
    }
}
