/*
 * Caches values through weak references held in a LinkedMapCache of the given capacity, so a
 * cached value can be collected and then read back as null. pop and the key-only get unwrap the
 * reference. push forwards the pair that the inner push returns, but only while that pair's value
 * is still reachable.
 */
package co.evrivik.system

import java.lang.ref.WeakReference

class WeakCache<K, T : Any>: Cache<K, T> {
    private val cache: LinkedMapCache<K, WeakReference<T>>

    constructor(capacity: Int) {
        this.cache = LinkedMapCache(capacity)
    }

    override fun pop(key: K): T? = this.cache.pop(key)?.get()

    override fun push(key: K, value: T): Pair<K, T>? =
        this.cache.push(key, WeakReference(value))?.let { (k, v) -> v.get()?.let { Pair(k, it) } }

    /**
     * When the stored reference is already cleared, the entry is rebuilt under the same key. It
     * reuses the value this call's factory just produced, or runs default again if the factory did
     * not run. Keeping the value in v holds it strongly until it is returned.
     */
    override fun get(key: K, default: () -> T): T {
        var v: T? = null
        var r = this.cache.get(key) {
            val result = default()
            v = result

            WeakReference(result)
        }.get()

        if (r == null) {
            if (v == null) {
                v = default()
            }
            this.cache.push(key, WeakReference(v!!))
            r = v
        }

        return r!!
    }

    /**
     * Works like the two-argument get, but also hands pairs from the inner get or push to
     * removedConsumer.
     */
    override fun get(key: K, default: () -> T, removedConsumer: (Pair<K, T>) -> Unit): T {
        // Evicted entries are reported with their referent; one already collected is not reported.
        fun consumeWeak(p: Pair<K, WeakReference<T>?>) = p.second?.get()?.let { removedConsumer(p.first to it) }

        var v: T? = null
        var r = this.cache.get(key, {
            val result = default()
            v = result

            WeakReference(result)
        }) { p -> consumeWeak(p) }.get()

        if (r == null) {
            if (v == null) {
                v = default()
            }
            this.cache.push(key, WeakReference(v!!))?.let { consumeWeak(it) }
            r = v
        }

        return r!!
    }

    override fun get(key: K): T? = this.cache.get(key)?.get()

    override val size: Int
        get() = this.cache.size
}
