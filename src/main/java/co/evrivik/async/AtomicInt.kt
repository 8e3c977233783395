/*
 * A wrapper around Java's AtomicInteger that adds a read-modify-write loop taking a function.
 */
package co.evrivik.async

import java.util.concurrent.atomic.AtomicInteger

class AtomicInt constructor(initialValue: Int) {
    private val ref = AtomicInteger(initialValue)

    fun get(): Int {
        return this.ref.get()
    }

    fun set(value: Int) {
        this.ref.set(value)
    }

    /**
     * Retries until compareAndSet succeeds and returns the old value. If the value is 5 and the
     * function is { it * 2 }, this returns 5 and stores 10. The function may run more than once.
     */
    fun getAndUpdate(updateFunction: (Int) -> Int): Int {
        var current: Int
        var next: Int
        do {
            current = this.get()
            next = updateFunction(current)
        } while (!this.ref.compareAndSet(current, next))
        return current
    }

    fun addAndGet(delta: Int): Int {
        return this.ref.addAndGet(delta)
    }
}
