package co.evrivik.functional

class LateInit<T> private constructor() {
    private var value: T? = null

    fun get(): T {
        return value ?: throw IllegalStateException("LateInit value used before initialized")
    }

    private fun set(value: T) {
        this.value = value
    }

    companion object {
        // Hands an empty LateInit to the producer, then fills it from the produced dependency.
        fun <T, U> create(dependencyProducer: (LateInit<T>) -> U, lateInitializer: (U) -> T): U {
            val init: LateInit<T> = LateInit()
            // The producer must not call get() on init before it returns, because the value is
            // only set afterwards.
            val dependency: U = dependencyProducer(init)
            init.set(lateInitializer(dependency))
            return dependency
        }
    }
}
