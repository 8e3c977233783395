/*
 * Observable pushes values to subscribers and replays the most recent one to anyone who subscribes
 * later. Each instance hands a generator a fire function and an end function. Fire stores the
 * value, raises a flag and calls every observer. End fulfills the `last` Future with the latest
 * value. Every operator builds a new Observable whose generator subscribes to this one and ends
 * once this one's `last` resolves, so completion flows downstream.
 */
package co.evrivik.async

import co.evrivik.logging.Logger
import co.evrivik.logging.error
import java.util.ArrayList

/**
 * A stream of values; a new subscriber immediately receives the last published value, if any.
 */
class Observable<out T> private constructor(
    private val observers: SynchronizedList<(T) -> Unit>,
    private val lastValue: AtomicReference<T?>,
    private val hasLastValue: AtomicInt,
    val last: Future<@UnsafeVariance T>,
    private val startThreadId: Long,
    val id: Int) {
    companion object {
        /**
         * Shared across all instances; addAndGet returns the new count, so ids start at 1.
         */
        private val idGenerator = AtomicInt(0)

        /**
         * Merges values from every source in arrival order and ends only after every source's
         * `last` has resolved.
         */
        fun <T> any(observables: Iterable<Observable<T>>): Observable<T> {
            return Observable<T>({ fire, end ->
                for (observable in observables) {
                    observable.subscribe(fire)
                }
                Future.all(observables.map { it.last }).whenDone { end() }
            })
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> all(observables: Iterable<Observable<T>>): Observable<List<T>> {
            return Observable<List<T>>({ fire, end ->
                val observableList = observables.toList()
                // With no sources, a single empty list is fired and the stream ends at once.
                if (observableList.isEmpty()) {
                    fire(emptyList())
                    end()
                } else {
                    // Counts sources that have not yet delivered a value; it reaches 0 once each
                    // has fired at least once.
                    val countdown = AtomicInt(observableList.size)
                    for (observable in observableList) {
                        // The per-source flag, checked under the lock, makes the countdown drop at
                        // most once per source, even if the listener is called again.
                        val counted = AtomicInt(0)
                        val lock = ReentrantLock()
                        // Counts this observable down once, on its first value
                        fun listener(value: T) {
                            try {
                                lock.lock.lock()
                                if (counted.get() == 0) {
                                    counted.set(1)
                                    countdown.addAndGet(-1)
                                }
                            } finally {
                                lock.lock.unlock()
                            }
                            observable.unsubscribe(::listener)
                        }
                        observable.subscribe(::listener)
                        // Subscribed after the listener, so the countdown already reflects the
                        // current value. For example, A fires 1 (count 1, nothing sent), then B
                        // fires 2 (count 0, sends [1, 2]), then A fires 3 and [3, 2] is sent.
                        observable.subscribe({
                            require(countdown.get() >= 0)
                            if (countdown.get() <= 0) {
                                fire(observableList.map { it.value as T })
                            }
                        })
                    }
                    Future.all(observableList.map { it.last }).map { end() }
                }
            })
        }

        internal fun <T> async(queue: DispatchQueue, fn: () -> T): Observable<T> {
            // A nullable result counts as not targeting this thread; on the target thread, fn runs
            // now and the result is already held.
            return if (queue.targetsThisThread() == true)
                Observable<T>(fn())
            else
                Observable<T>({ fire, end ->
                    queue.queue {
                        fire(fn())
                        end()
                    }
                })
        }
    }

    @Suppress("UNCHECKED_CAST")
    private constructor(
        observers: SynchronizedList<(T) -> Unit>,
        lastValue: AtomicReference<T?>,
        hasLastValue: AtomicInt,
        startThreadId: Long,
        id: Int,
        generator: ((T) -> Unit, () -> Unit) -> Unit)
            : this(observers, lastValue, hasLastValue, Future<T>({ fulfill ->
        fun fire(value: T) {
            // The value is stored before the flag is raised, so a subscriber that sees the flag
            // reads a stored value.
            lastValue.set(value)
            hasLastValue.set(1)
            val lock = observers.lock
            try {
                lock.lock.lock()
                // Iterates a copy, so observers can unsubscribe while values are being delivered;
                // the list's lock stays held while the observers run.
                for (observer in ArrayList(observers.array)) {
                    try {
                        observer(value)
                    } catch (e: Exception) {
                        // A throwing observer is logged, and the remaining observers still receive
                        // the value.
                        Logger.error("Error during evaluating observable callback", e)
                    }
                }
            } finally {
                lock.lock.unlock()
            }
        }

        fun end() {
            // If nothing was ever fired, `last` is fulfilled with the initial null.
            fulfill(lastValue.get() as T)
        }

        generator(::fire, ::end)
    }), startThreadId, id)

    constructor(generator: ((T) -> Unit, () -> Unit) -> Unit)
            : this(SynchronizedList(), AtomicReference(null), AtomicInt(0), threadId(), idGenerator.addAndGet(1), generator)

    constructor(vararg futures: Future<T>): this(futures.toList())

    /**
     * Fires each future's result in completion order and ends after the final one completes; an
     * empty collection ends at once without a value.
     */
    constructor(futures: Collection<Future<T>>): this({fire, end ->
        if (futures.isEmpty())
            end()
        else {
            val countdown = AtomicInt(futures.size)
            for (f in futures) {
                f.whenDone {
                    fire(it)
                    if (countdown.addAndGet(-1) == 0) {
                        end()
                    }
                }
            }
        }
    })

    /**
     * Starts already holding the value, with `last` resolved to it.
     */
    constructor(value: T) : this(SynchronizedList(), AtomicReference(value), AtomicInt(1), Future(value), threadId(), idGenerator.addAndGet(1))

    @Suppress("UNCHECKED_CAST")
    fun subscribe(observer: (T) -> Unit) {
        observers.add(observer)
        // The replay runs on the subscribing thread, after the observer has been registered.
        if (hasLastValue.get() != 0) {
            observer(lastValue.get() as T)
        }
    }

    fun unsubscribe(observer: (T) -> Unit) {
        // Removes every registered entry equal to the observer.
        observers.removeAll { it == observer }
    }

    fun <U> map(mapper: (T) -> U): Observable<U> {
        return Observable<U>({ fire, end ->
            subscribe({
                fire(mapper(it))
            })
            last.map {
                end()
            }
        })
    }

    /**
     * Forwards only the newest inner stream. In `ended`, 0 means the outer stream is running, 1
     * means it has ended, and 2 means end was called.
     */
    fun <U> flatMap(mapper: (T) -> Observable<U>): Observable<U> {
        return Observable<U>({fire, end ->
            val last = AtomicReference<Observable<U>?>(null)
            val ended = AtomicInt(0)
            subscribe({
                // Detaches forwarding from the previous inner stream before switching to the new
                // one.
                last.get()?.unsubscribe(fire)
                val obs = mapper(it)
                obs.subscribe(fire)
                obs.last.whenDone {
                    // Only an inner stream ending after the outer one has ended moves 1 to 2, so
                    // end runs once.
                    if (ended.getAndUpdate { if (it == 1) 2 else it } == 1) {
                        end()
                    }
                }
                last.set(obs)
            })
            // If there is no inner stream, or the newest one has already resolved, this branch
            // ends the stream itself.
            this.last.map {
                ended.set(1)
                // When the newest inner stream has already ended, no inner end is left to end this one.
                if (last.get()?.last?.resolved != false && ended.getAndUpdate { 2 } == 1) end()
            }
        })
    }

    fun <U> mapNotNull(mapper: (T) -> U?): Observable<U> {
        return Observable<U>({ fire, end ->
            subscribe({ mapper(it)?.let(fire) })
            last.map { end() }
        })
    }

    fun peek(fn: (T) -> Unit): Observable<T> {
        return Observable<T>({fire, end ->
            this.subscribe({
                // The side effect runs before downstream observers see the value.
                fn(it)
                fire(it)
            })
            this.last.map { end() }
        })
    }

    fun filter(fn: (T) -> Boolean): Observable<T> {
        return Observable<T>({fire, end ->
            subscribe {
                if (fn(it)) {
                    fire(it)
                }
            }
            last.map { end() }
        })
    }

    fun <U> zipSecond(withValue: U): Observable<Pair<T, U>> {
        return Observable<Pair<T, U>>({ fire, end ->
            this.subscribe({
                fire(Pair(it, withValue))
            })
            last.map { end() }
        })
    }

    fun <U> zipFirst(withValue: U): Observable<Pair<U, T>> {
        return Observable<Pair<U, T>>({ fire, end ->
            this.subscribe({
                fire(Pair(withValue, it))
            })
            last.map { end() }
        })
    }

    fun <U> zipMap(mapper: (T) -> U): Observable<Pair<T, U>> {
        return Observable<Pair<T, U>>({ fire, end ->
            this.subscribe({ fire(Pair(it, mapper(it))) })
            last.map { end() }
        })
    }

    /**
     * Each access subscribes anew, so a value already held resolves the Future right away; the
     * counter keeps later values from fulfilling it again.
     */
    val first: Future<@UnsafeVariance T> get() = Future<T>({ fulfill ->
        val done = AtomicInt(0)
        this.subscribe({
            if (done.addAndGet(1) == 1) {
                fulfill(it)
            }
        })
    })

    /**
     * Null both before any value arrives and when the value itself is null.
     */
    val value: T? get() = lastValue.get()
}
