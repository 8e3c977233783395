package co.evrivik.async

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import co.evrivik.functional.Try
import co.evrivik.functional.or

/**
 * Represents a value that will be available at some point in the future:
 *  - [whenDone] lets you queue up a consumer to execute when the the value is available
 *  - [map] lets you create a new future that will resolve to the result of a function call
 *  - [flatMap] lets you create a new future that will resolve once another future is done
 */
class Future<T> {

    private val fulfilled: Condition
    private val value: AtomicReference<T?>
    private val listeners: AtomicReference<PersistentList<(T) -> Unit>>
    private val lock: ReentrantLock

    constructor(value: T) {
        fulfilled = Condition()
        this.listeners = AtomicReference(persistentListOf())
        this.value = AtomicReference(value)
        // Signaled at construction, so whenDone queues consumers right away.
        this.fulfilled.signalAll()
        lock = ReentrantLock()
    }

    /**
     * Constructs a future from a generator.
     *
     * The generator is called on the current thread. It should kick off any relevant computations and
     * call the 'fulfill' lambda when the result is complete.
     *
     * Once fulfilled, any consumers registered with [whenDone] are scheduled to execute.
     */
    constructor(generator: (((T) -> Unit) -> Unit)) {

        val value = AtomicReference<T?>(null)
        val listeners = AtomicReference<PersistentList<((T) -> Unit)>>(persistentListOf())
        val fulfilled = Condition()
        val lock = ReentrantLock()

        this.fulfilled = fulfilled
        this.listeners = listeners
        this.value = value
        this.lock = lock

        val complete = fun (newValue: T) {
            // A second fulfill throws instead of replacing the value or notifying listeners again.
            if (fulfilled.signaled) {
                throw Exception("Tried to fulfill future ${this} twice, already holding value ${value.get()}")
            } else {
                // Setting the value and signaling under the lock that whenDone takes means a
                // consumer either sees the signal and reads the value, or its listener is already
                // in the list read below.
                lock.lock()
                value.set(newValue)
                fulfilled.signalAll()
                lock.unlock()
                listeners.get().forEach { listener ->
                    listener(newValue)
                }
            }
        }
        complete.freezeObject()

        generator(complete)
    }

    private fun synchronousWhenDone(consumer: (T) -> Unit) {
        lock.lock()
        if (fulfilled.signaled) {
            lock.unlock()
            // Unlike whenDone, the consumer runs right here on the caller's thread, after the lock
            // is released.
            consumer(value.get() as T)
        } else {
            listeners.getAndUpdate { old -> old.add(consumer) }
            lock.unlock()
        }
    }

    /**
     * Lets you queue up a consumer to execute when the the value is available
     */
    fun whenDone(consumer: (T) -> Unit) {
        lock.lock()
        if (fulfilled.signaled) {
            // The value is read while the lock is held, before the consumer is queued.
            val value = value.get() as T
            lock.unlock()
            futuresQueue.queue {
                consumer(value)
            }
        } else {
            try {
                listeners.getAndUpdate { old -> old.add { value ->
                    futuresQueue.queue {
                        consumer(value)
                    }
                } }
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * A special variant of [map] that runs the mapper synchronously when the previous future
     * is fulfilled instead of queueing it.
     */
    @MapOnOriginalQueue
    internal fun <U> useOriginalQueueAndMap(mapper: (T) -> U): Future<U> {
        // The mapper runs on whichever thread fulfills this future, with no extra queue hop.
        return Future { fulfill ->
            synchronousWhenDone { value ->
                fulfill(mapper(value))
            }
        }
    }

    /**
     * Lets you queue up a consumer to execute when the the value is available
     */
    fun peek(consumer: (T) -> Unit): Future<T> {
        return Future { fulfill ->
            whenDone { value ->
                consumer(value)
                // If the consumer throws, fulfill is never reached and the returned future stays
                // unresolved.
                fulfill(value)
            }
        }
    }

    /**
     * Lets you queue up a consumer to execute that maps the underlying value to another value
     */
    fun <U>map(mapper: (T) -> U): Future<U> {
        return Future { fulfill ->
            whenDone { value ->
                fulfill(mapper(value))
            }
        }
    }

    /**
     * Lets you queue up a consumer that waits for another future to resolve
     */
    fun <U> flatMap(mapper: (T) -> Future<out U>): Future<U> {
        return Future { outerFulfill ->
            whenDone { value ->
                mapper(value).whenDone { outerFulfill(it) }
            }
        }
    }

    fun waitFor(): T? {
        // A null value, even once fulfilled, falls through to waiting on the condition.
        return value.get() ?: run {
            // We've been told to block until we're signaled.
            fulfilled.waitFor()
            return value.get()
        }
    }

    fun waitFor(timeoutMillis: Int): T? {
        return value.get() ?: run {
            // We've been told to block until we're signaled.
            fulfilled.waitFor(timeoutMillis)
            return value.get()
        }
    }

    val resolved: Boolean
        get() = fulfilled.signaled
    val currentValue: T?
        get() = value.get()

    companion object {
        /**
         * Constructs a future that completes once any of the given futures complete (with the value
         * of the first completed one)
         */
        fun <T>any(vararg futures: Future<out T>): Future<T> {
            return Future { fulfill ->
                val isDone = AtomicReference(false)
                futures.forEach { future ->
                    future.whenDone { value ->
                        if (!isDone.getAndUpdate{ initial -> true }) {
                            fulfill(value)
                        }
                    }
                }
            }
        }

        fun <T>all(futures: List<Future<out T>>): Future<List<T>> {
            return Future { fulfill ->
                if (futures.isEmpty()) {
                    // An empty input still resolves, with an empty list, on futuresQueue.
                    futuresQueue.queue { fulfill(listOf()) }
                } else {
                    // One count per input; with 3 futures the callbacks see 2, 1, 0, and only the
                    // 0 call builds the result.
                    val counter = AtomicInt(futures.size)
                    futures.forEach { future ->
                        future.whenDone {
                            val toGo = counter.addAndGet(-1)
                            if (toGo == 0) {
                                // Results come back in input order, not completion order.
                                fulfill(futures.map { it.currentValue as T })
                            }
                            // Below zero means some input delivered a value more than once.
                            if (toGo < 0) {
                                throw Exception("Some futures were fulfilled multiple times")
                            }
                        }
                    }
                }
            }
        }

        /**
         * Runs the given function on the futures queue.
         */
        fun <T>async(fn: () -> T): Future<T> {
            return Future { fulfill ->
                futuresQueue.queue {
                    // If fn throws, fulfill is never called and the future never resolves.
                    fulfill(fn())
                }
            }
        }
    }

}

fun <T, U> Future<Try<out T>>.mapTry(mapper: (T) -> U): Future<Try<U>> {
    return map { it.map(mapper) }
}

fun <T, U> Future<Try<out T>>.mapTryFlat(mapper: (T) -> Try<out U>): Future<Try<U>> {
    return map { it.flatMap(mapper) }
}

fun <T, U> Future<Try<out T>>.flatMapTry(mapper: (T) -> Future<Try<out U>>): Future<Try<U>> {
    return flatMap { it.map(mapper).squash() }
}

fun <T, U> Future<T>.flatMapTryFlat(mapper: (T) -> Try<Future<out U>>): Future<Try<U>> {
    return flatMap { mapper(it).defer() }
}

/**
 * Every Error goes through catcher, so the result carries no Try.
 */
fun <T> Future<Try<out T>>.`catch`(catcher: (Exception) -> T): Future<T> {
    return map {
        when (it) {
            is Try.Value -> it.value
            is Try.Error -> catcher(it.error)
        }
    }
}

fun <T> Future<Try<out T>>.orTry(fn: (Try.Error) -> Try<out T>): Future<Try<T>> {
    return map { it.or(fn) }
}

/**
 * fn only runs for an Error; a Value passes through.
 */
infix fun <T> Future<Try<out T>>.orTryFlat(fn: (Try.Error) -> Future<Try<out T>>): Future<Try<T>> {
    return flatMap {
        when (it) {
            is Try.Value -> Future(it)
            is Try.Error -> fn(it)
        }
    }
}

/**
 * A Value's future is mapped to successes; an Error skips it and is rewrapped unchanged.
 */
fun <T> Try<Future<out T>>.defer(): Future<Try<T>> {
    return when (this) {
        is Try.Value -> value.map { Try.success(it) }
        is Try.Error -> Future(this)
    }
}

/**
 * An Error becomes a Future of itself, so failure needs no inner future.
 */
fun <T> Try<Future<Try<out T>>>.squash(): Future<Try<T>> {
    return when (this) {
        is Try.Value -> value
        is Try.Error -> Future(this)
    }
}

fun <T> List<Future<out T>>.all(): Future<List<T>> = Future.all(this)

fun <T> List<Future<Try<out T>>>.tryAll(): Future<Try<List<T>>> {
    return Future.all(this).map { Try.all(it) }
}
