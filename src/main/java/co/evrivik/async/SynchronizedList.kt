/*
 * Wraps an ArrayList so that every read and write happens while lock.lock is held, letting several
 * threads share it. toList returns a copy made under the lock, so later changes by other threads
 * do not affect a list already returned.
 */
package co.evrivik.async

import java.util.ArrayList

class SynchronizedList<T> {
    /**
     * Must be public for the public inline forEach to reach it. Touching it directly bypasses the
     * lock.
     */
    val array = ArrayList<T>()
    val lock = ReentrantLock()

    fun add(item: T) {
        try {
            lock.lock.lock()
            array.add(item)
        } finally {
            lock.lock.unlock()
        }
    }

    fun clear() {
        try {
            lock.lock.lock()
            array.clear()
        } finally {
            lock.lock.unlock()
        }
    }

    fun removeAll(predicate: (T) -> Boolean) {
        try {
            lock.lock.lock()
            array.removeAll(predicate)
        } finally {
            lock.lock.unlock()
        }
    }

    /**
     * An out-of-range index throws from ArrayList, and finally still releases the lock.
     */
    operator fun get(index: Int): T {
        try {
            lock.lock.lock()
            return array[index]
        } finally {
            lock.lock.unlock()
        }
    }

    val size: Int
        get() {
            try {
                lock.lock.lock()
                return array.size
            } finally {
                lock.lock.unlock()
            }
        }

    // Iterates over a snapshot so the callback may modify the list
    inline fun forEach(cb: (T) -> Unit) {
        try {
            lock.lock.lock()
            for (item in ArrayList(array)) {
                cb(item)
            }
        } finally {
            lock.lock.unlock()
        }
    }

    fun toList(): List<T> {
        try {
            lock.lock.lock()
            return ArrayList(array)
        } finally {
            lock.lock.unlock()
        }
    }
}
