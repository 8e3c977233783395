/*
 * Implements Cache while storing nothing: push, pop and plain get return null, and size stays
 * zero. Every get with a default calls default again and never invokes the removed consumer.
 */
package co.evrivik.system

internal class DummyCache<K, T> : Cache<K, T> {
    override fun push(key: K, value: T): Pair<K, T>? {
        return null
    }

    override fun pop(key: K): T? {
        return null
    }

    override val size: Int
        get() = 0

    override fun get(key: K, default: () -> T, removedConsumer: (Pair<K, T>) -> Unit): T {
        return default()
    }

    override fun get(key: K, default: () -> T): T {
        return default()
    }

    override fun get(key: K): T? {
        return null
    }
}
