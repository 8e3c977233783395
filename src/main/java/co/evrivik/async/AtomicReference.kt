/*
 * A generic atomic reference with a retrying update and a single-attempt update.
 */
package co.evrivik.async

class AtomicReference<T> constructor(initialValue: T) {
    private val ref = java.util.concurrent.atomic.AtomicReference<T>(initialValue)

    fun get(): T {
        return this.ref.get()
    }

    fun set(value: T) {
        this.ref.set(value)
    }

    /**
     * The compareAndSet check uses reference identity, so an equal but different object counts as
     * a change and causes a retry.
     */
    fun getAndUpdate(updateFunction: (T) -> T): T {
        var current: T
        var next: T
        do {
            current = this.get()
            next = updateFunction(current)
        } while (!this.ref.compareAndSet(current, next))
        return current
    }

    /**
     * Makes one attempt only. It returns null if another thread changed the value between the read
     * and the compareAndSet. A null can also mean the old value was itself null.
     */
    fun tryGetAndUpdate(updateFunction: (T) -> T): T? {
        var current: T = this.get()
        var next: T = updateFunction(current)
        val wasSet = this.ref.compareAndSet(current, next)
        return when (wasSet) {
            true -> current
            else -> null
        }
    }
}
