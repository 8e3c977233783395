/*
 * Stores the producer's first result and returns it on later calls without running the producer
 * again.
 */
package co.evrivik.system

internal open class Once<T> {
    private var value: T? = null

    open operator fun get(producer: () -> T): T {
        if (value == null) value = producer()
        return value!!
    }
}
