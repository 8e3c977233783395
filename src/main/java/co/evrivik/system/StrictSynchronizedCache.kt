/*
 * Wraps a Cache built once by cacheProducer and runs every operation on it under one
 * ReentrantLock. The default producer and removedConsumer also run while the lock is held, so
 * other threads wait through them.
 */
package co.evrivik.system

import co.evrivik.async.ReentrantLock

class StrictSynchronizedCache<K, T>(cacheProducer: () -> Cache<K, T>) : Cache<K, T> {
    private val cache = cacheProducer()
    private val lock = ReentrantLock()

    override fun pop(key: K): T? = lock.withLock { cache.pop(key) }
    override fun push(key: K, value: T): Pair<K, T>? = lock.withLock { cache.push(key, value) }
    override fun get(key: K, default: () -> T): T = lock.withLock { cache.get(key, default) }
    override fun get(key: K, default: () -> T, removedConsumer: (Pair<K, T>) -> Unit): T = lock.withLock { cache.get(key, default, removedConsumer) }
    override fun get(key: K): T? = lock.withLock { cache.get(key) }
    override val size: Int get() = lock.withLock { cache.size }
}
