/*
 * Wraps a JDK reentrant lock so callers can lock and unlock it directly or run a block under it
 * with withLock.
 */
package co.evrivik.async

/**
 * A reentrant lock. [lock] is the JDK lock underneath, for callers that use it directly.
 */
class ReentrantLock {
    val lock = java.util.concurrent.locks.ReentrantLock()

    fun lock() {
        this.lock.lock()
    }

    fun unlock() {
        this.lock.unlock()
    }

    /**
     * Runs fn while holding the lock and releases it however fn ends.
     */
    inline fun <T> withLock(fn: () -> T): T {
        // The lock is taken before the try, so a lock() that fails never reaches the unlock in
        // finally.
        this.lock.lock()
        try {
            return fn()
        } finally {
            this.lock.unlock()
        }
    }
}
