/*
 * A one-shot latch built on a ReentrantLock and its condition. Once signalAll sets the flag it is
 * never cleared, so every later wait returns at once. Waiters check the flag under the same lock
 * that signalAll holds, so a signal sent before a wait is not missed.
 */
package co.evrivik.async

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class Condition {
    private val lock = ReentrantLock()
    private val condition = this.lock.newCondition()
    private val isSignaled = AtomicBoolean(false)
    /**
     * Blocks with no time limit. The loop re-checks the flag after each wakeup, so a spurious
     * wakeup does not end the wait.
     */
    fun waitFor() {
        this.lock.withLock {
            if (this.isSignaled.get()) {
                return
            }
            while (!this.isSignaled.get()) {
                this.condition.await()
            }
        }
    }

    /**
     * Makes one timed await and returns whether the flag was set by the end. It returns true at
     * once if the latch was already signalled.
     */
    fun waitFor(timeoutMillis: Int): Boolean {
        var result: Boolean
        this.lock.withLock {
            if (this.isSignaled.get()) {
                return true
            }
            try {
                this.condition.await(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            } finally {
                result = this.isSignaled.get()
            }

        }

        return result
    }

    fun signalAll() {
        this.lock.lock()
        try {
            // The flag is set while holding the lock, so a waiter cannot see it unset and then
            // miss the wakeup.
            this.isSignaled.set(true)
            this.condition.signalAll()
        } finally {
            this.lock.unlock()
        }

    }

    val signaled: Boolean
        get() {
            return this.isSignaled.get()
        }
}
