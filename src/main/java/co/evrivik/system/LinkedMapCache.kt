package co.evrivik.system

import kotlin.math.max

/**
 * A mutable HashMap based cache with a Linked List to store ordering
 */
class LinkedMapCache<K, T>(
        capacity: Int
) : Cache<K, T> {

    /**
     * The capacity, which is the size at which the cache is pruned.
     * Minimum size is 2
     */
    private val capacity = max(capacity, 2)

    /**
     * HashMap of cached item
     */
    private val map = HashMap<K, Node<K, T>>((this.capacity * 4) / 3)

    /**
     * Pointer to first item in link
     */
    private var head: Node<K, T>? = null

    /**
     * Pointer t0 last item in link
     */
    private var tail: Node<K, T>? = null

    /**
     * Remove the node from its current place in the list.
     */
    private fun popNode(node: Node<K, T>) {
        // Fixes neighbours and head/tail only; the node's own prev and next are left for the
        // caller.
        if (node.prev != null) {
            node.prev?.next = node.next
        } else {
            head = node.next
        }

        if (node.next != null) {
            node.next?.prev = node.prev
        } else {
            tail = node.prev;
        }
    }

    /**
     * Push the node at the start of the list
     */
    private fun pushNode(node: Node<K, T>) {
        // Caller must already have set node.next to the old head and node.prev to null.
        head?.prev = node
        head = node
        if (tail == null) {
            tail = node
        }
    }

    /**
     * Node for linking and storing previous and next elements in list
     */
    private class Node<K, T>(
            val key: K,
            val value: T,
            var prev: Node<K, T>?,
            var next: Node<K, T>?
    )

    override fun set(key: K, value: T) {
        push(key, value)
    }

    override fun push(key: K, value: T): Pair<K, T>? {
        // Remove the key if it already exists
        pop(key)

        // Prune last
        var removed: Pair<K, T>? = null
        // Evicts the least recently used tail when full; because pop above removed the key,
        // replacing an existing key never evicts.
        if (map.size >= capacity && tail != null) {
            val oldTail = tail!!
            tail = tail?.prev
            tail?.next = null
            oldTail.prev = null
            map.remove(oldTail.key)
            removed = Pair(oldTail.key, oldTail.value)
        }

        // Push to HashMap
        val newNode = Node(key, value, null, head)
        pushNode(newNode)
        map[key] = newNode
        return removed
    }

    override fun pop(key: K): T? {
        val node = map.remove(key) ?: return null
        popNode(node)
        // Cleared so a detached node keeps no links into the list.
        node.prev = null
        node.next = null
        return node.value
    }

    override val size: Int
        get() = map.size

    override fun get(key: K, default: () -> T, removedConsumer: (Pair<K, T>) -> Unit): T {
        // Argument order differs from the private overload, which takes the consumer second.
        return get(key, removedConsumer, default)
    }

    override fun get(key: K, default: () -> T): T {
        return get(key, null, default)
    }

    /**
     * A hit moves the entry to the front; a miss stores default() and may evict the oldest entry.
     */
    private fun get(key: K, removedConsumer: ((Pair<K, T>) -> Unit)?, default: () -> T): T {
        val node = map[key]
        if (node != null) {
            popNode(node)
            node.next = head
            node.prev = null
            pushNode(node)
            return node.value
        }
        // Runs before push, so if default() throws, the cache is left unchanged.
        val created = default()
        val removed = push(key, created)
        // The consumer sees only evictions, never the replaced entry of the same key.
        if (removed != null) removedConsumer?.invoke(removed)
        return created
    }

    /**
     * A plain lookup also counts as use and moves the entry to the front.
     */
    override fun get(key: K): T? {
        val node = map[key]
        if (node != null) {
            popNode(node)
            node.next = head
            node.prev = null
            pushNode(node)
            return node.value
        }
        return null
    }
}
