package co.evrivik.system

import co.evrivik.async.ReentrantLock

class SynchronizedCache<K, T>(cacheProducer: () -> Cache<K, T>) : Cache<K, T> {
    private val cache = cacheProducer()
    private val lock = ReentrantLock()

    override fun pop(key: K): T? = lock.withLock { cache.pop(key) }
    override fun push(key: K, value: T): Pair<K, T>? = lock.withLock { cache.push(key, value) }

    // The lock is released while the default value is produced
    override fun get(key: K, default: () -> T): T {
        lock.lock()
        val result = cache.get(key, {
            lock.unlock()
            val value = default()
            // Reacquired before returning so the inner cache stores the value under the lock.
            lock.lock()
            value
        })
        lock.unlock()
        return result
    }

    // The lock is released while the default value is produced and while the removed entry is consumed
    override fun get(key: K, default: () -> T, removedConsumer: (Pair<K, T>) -> Unit): T {
        lock.lock()
        val result = cache.get(key, {
            lock.unlock()
            val value = default()
            lock.lock()
            value
        }, {
            // Same reasoning as for default: the consumer runs outside the lock, and the lock is
            // taken again before the inner cache continues.
            lock.unlock()
            removedConsumer(it)
            lock.lock()
        })
        lock.unlock()
        return result
    }

    override fun get(key: K): T? = lock.withLock { cache[key] }
    override val size: Int get() = lock.withLock { cache.size }
}
