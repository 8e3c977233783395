package co.evrivik.system

interface Cache<K, T> {
    operator fun get(key: K, default: () -> T, removedConsumer: (Pair<K, T>) -> Unit): T

    operator fun get(key: K, default: () -> T): T

    operator fun get(key: K): T?

    operator fun set(key: K, value: T) {
        push(key, value)
    }

    /**
     * Returns the entry evicted to make room, or null if none was evicted.
     */
    fun push(key: K, value: T): Pair<K, T>?

    /**
     * Remove an element from the cache
     */
    fun pop(key: K): T?

    /**
     * Current size of the cache
     */
    val size: Int
}
