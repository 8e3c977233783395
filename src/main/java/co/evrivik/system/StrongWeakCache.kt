/*
 * Two-tier cache: new entries go into a LinkedMapCache of strongCapacity, and the entry its push
 * returns moves into a WeakCache of weakCapacity. A key is kept in one tier at a time. push first
 * clears the key from the weak tier, and a weak-tier hit in get pops the entry and pushes it back
 * into the strong tier.
 */
package co.evrivik.system

class StrongWeakCache<K, T : Any>(strongCapacity: Int, weakCapacity: Int) : Cache<K, T> {
    private val strongCache = LinkedMapCache<K, T>(strongCapacity)
    private val weakCache = WeakCache<K, T>(weakCapacity)

    override fun pop(key: K): T? {
        strongCache.pop(key)?.let { res -> return res }
        weakCache.pop(key)?.let { res -> return res }
        return null
    }

    /**
     * Whatever the strong tier returns from push goes to the weak tier. Only what the weak tier
     * returns in turn leaves this cache and reaches the caller.
     */
    override fun push(key: K, value: T): Pair<K, T>? {
        weakCache.pop(key)
        val pushed = strongCache.push(key, value)
        if (pushed != null) {
            return weakCache.push(pushed.first, pushed.second)
        }
        return null
    }

    override fun get(key: K, default: () -> T): T {
        return get(key, default, {})
    }

    /**
     * A weak-tier hit is promoted, which can push one entry down and another out; that last
     * removed entry goes to removedConsumer. default runs only when both tiers miss.
     */
    override fun get(key: K, default: () -> T, removedConsumer: (Pair<K, T>) -> Unit): T {
        strongCache.get(key)?.let { res -> return res }

        weakCache.pop(key)?.let { res ->
            push(key, res)?.let {
                removedConsumer(it)
            }
            return res
        }

        val newValue = default()
        push(key, newValue)?.let {
            removedConsumer(it)
        }
        return newValue
    }

    /**
     * Promotes like the three-argument get, but any entry pushed out is dropped without notice.
     */
    override fun get(key: K): T? {
        strongCache.get(key)?.let { res -> return res }

        weakCache.pop(key)?.let { res ->
            push(key, res)
            return res
        }
        return null
    }

    override val size: Int
        get() = strongCache.size + weakCache.size
}
