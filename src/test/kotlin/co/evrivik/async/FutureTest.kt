/*
 * Tests Future and DispatchQueue: chaining across the futures pool and a named queue, all and any,
 * single fulfilment, consumers added before or after completion, the Try helpers, queueAndWait
 * from inside its own queue, and PeriodicExecutor cancellation. pending() returns a future
 * together with its fulfil function, so a test decides when and in what order futures complete.
 * Every wait is bounded by wait, so a future that never resolves fails the test instead of hanging
 * it.
 */
package co.evrivik.async

import co.evrivik.functional.Try
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FutureTest {
    /**
     * Timeout in milliseconds passed to waitFor and used for thread joins.
     */
    private val wait = 10_000

    /** A future the test fulfills by hand. */
    private fun <T> pending(): Pair<Future<T>, (T) -> Unit> {
        var fulfill: ((T) -> Unit)? = null
        // The !! relies on the Future constructor calling its block, and so setting fulfill,
        // before it returns.
        return Future<T> { fulfill = it } to fulfill!!
    }

    @Test
    fun chainsWorkAcrossTheFuturesPoolAndAHandlerQueue() {
        val worker = DispatchQueue("worker")
        // 6 * 7 = 42 on the pool, map makes 43, and flatMap continues on the queue whose thread is
        // named "worker", so the result is "43 on worker".
        val result = Future.async { 6 * 7 }
            .map { it + 1 }
            .flatMap { x -> async(worker) { "$x on ${Thread.currentThread().name}" } }
        assertEquals("43 on worker", result.waitFor(wait))
        assertTrue(result.resolved)
    }

    @Test
    fun allKeepsInputOrderWhateverOrderTheyComplete() {
        val (first, fulfillFirst) = pending<Int>()
        val (second, fulfillSecond) = pending<Int>()
        val all = Future.all(listOf(first, second, Future(3)))
        fulfillSecond(2)
        // Only the second input is fulfilled, so all is still pending and waitFor(200) gives null.
        assertNull(all.waitFor(200))
        fulfillFirst(1)
        assertEquals(listOf(1, 2, 3), all.waitFor(wait))
        // An empty list resolves to an empty list rather than staying pending.
        assertEquals(emptyList<Int>(), Future.all(listOf<Future<Int>>()).waitFor(wait))
        // The two-argument overload keeps each element's own type, so the result destructures into
        // a String and an Int.
        val (text, number) = Future.all(Future("a"), Future(5)).waitFor(wait)!!
        assertEquals("a" to 5, text to number)
    }

    @Test
    fun anyTakesTheFirstCompletedAndAFutureIsFulfilledOnce() {
        val (never, _) = pending<Int>()
        // never is never fulfilled, so any must resolve from Future(7) alone.
        assertEquals(7, Future.any(never, Future(7)).waitFor(wait))
        val (future, fulfill) = pending<String>()
        assertFalse(future.resolved)
        fulfill("one")
        // A second fulfil throws, and the stored value stays "one".
        val second = runCatching { fulfill("two") }
        assertTrue(second.isFailure)
        assertEquals("one", future.waitFor(wait))
    }

    @Test
    fun whenDoneRunsConsumersAddedBeforeAndAfterFulfilment() {
        val (future, fulfill) = pending<Int>()
        val seen = AtomicInteger()
        val done = CountDownLatch(2)
        // This consumer is added before fulfilment and sees 5; the one added after sees 50;
        // together they make 55. The latch waits for both because consumers may run on another
        // thread.
        future.whenDone { seen.addAndGet(it); done.countDown() }
        fulfill(5)
        future.whenDone { seen.addAndGet(it * 10); done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(55, seen.get())
    }

    @Test
    fun tryHelpersStopAtTheFirstErrorAndRecoverOnlyErrors() {
        val all = listOf<Future<Try<Int>>>(Future(Try.success(1)), Future(Try.error("a")), Future(Try.error("b")))
            .tryAll().waitFor(wait)!!
        assertEquals("a", all.exception?.message)
        assertEquals(Try.success(listOf(1, 2)), listOf<Future<Try<Int>>>(Future(Try.success(1)), Future(Try.success(2))).tryAll().waitFor(wait))

        val calls = AtomicInteger()
        val recover = { _: Try.Error -> calls.incrementAndGet(); Future<Try<Int>>(Try.success(9)) }
        // On a success, recover is never called, which calls staying 0 confirms.
        assertEquals(Try.success(1), (Future<Try<Int>>(Try.success(1)) orTryFlat recover).waitFor(wait))
        assertEquals(0, calls.get())
        assertEquals(Try.success(9), (Future<Try<Int>>(Try.error("e")) orTryFlat recover).waitFor(wait))
        // catch turns the error into a plain value, so the result is -1 rather than a Try.
        assertEquals(-1, Future<Try<Int>>(Try.error("e")).`catch` { -1 }.waitFor(wait))
        val error = Try.error<Int>("kept")
        // mapTry passes an error through unchanged: it is equal to the original error, and the
        // doubling never runs.
        assertEquals(error, Future<Try<Int>>(error).mapTry { it * 2 }.waitFor(wait))
        assertEquals(Try.success(4), Future<Try<Int>>(Try.success(3)).flatMapTry { Future(Try.success(it + 1)) }.waitFor(wait))
    }

    @Test
    fun queueAndWaitRunsOnTheQueueAndInlineFromItsOwnThread() {
        val worker = DispatchQueue("own")
        // The test thread is not the queue's thread.
        assertEquals(false, worker.targetsThisThread())
        // From the queue's own thread a nested wait must run inline, not deadlock.
        val nested = worker.queueAndWait(wait) { worker.targetsThisThread() to worker.queueAndWait { Thread.currentThread().name } }
        assertEquals(true to "own", nested)
        val names = mutableListOf<String>()
        // The returned callback runs the consumer on the worker queue, whatever thread calls it.
        val callback = worker.getCallbackOnThisQueue<Int> { synchronized(names) { names.add("$it ${Thread.currentThread().name}") } }
        callback(1)
        // The test relies on the queue running its jobs in order, so once this empty job finishes,
        // the callback queued before it has run.
        queueAndWait(worker) { 0 }
        assertEquals(listOf("1 own"), synchronized(names) { names.toList() })
        // Under Robolectric the test thread is the main looper thread, so the main queue targets
        // it.
        assertTrue(DispatchQueue.main.targetsThisThread() == true && isMainThread())
        // A fn that throws on the queue ends the wait instead of blocking the caller forever.
        val caller = thread(isDaemon = true) { DispatchQueue.globalAsync.queueAndWait<Int> { error("fn fails") } }
        caller.join(wait.toLong())
        // A caller still alive after the join would mean queueAndWait blocked on the failed fn.
        assertFalse(caller.isAlive)
    }

    @Test
    fun periodicExecutorRepeatsUntilCancelled() {
        val runs = AtomicInteger()
        val three = CountDownLatch(3)
        var worker: Thread? = null
        val executor = PeriodicExecutor(0.02) { worker = Thread.currentThread(); runs.incrementAndGet(); three.countDown() }
        assertTrue(three.await(10, TimeUnit.SECONDS))
        executor.cancel()
        // Its pool thread ends too, so it cannot keep the process alive.
        worker!!.join(wait.toLong())
        assertFalse(worker!!.isAlive)
        // The first pause lets a run already under way finish, so the count is then taken after
        // any last run; the second pause shows the count no longer grows.
        threadSleep(100)
        val afterCancel = runs.get()
        threadSleep(300)
        assertEquals(afterCancel, runs.get())
    }
}
