/*
 * Runs Once's lookup behind a reentrant lock, and finally releases that lock even when the
 * producer throws.
 */
package co.evrivik.system

import co.evrivik.async.ReentrantLock

internal class OnceSynchronized<T>: Once<T>() {
    private val lock = ReentrantLock()
    override fun get(producer: () -> T): T {
        try {
            lock.lock.lock()
            return super.get(producer)
        } finally {
            lock.lock.unlock()
        }
    }
}
