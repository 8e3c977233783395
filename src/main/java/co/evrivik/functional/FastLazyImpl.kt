package co.evrivik.functional

// Unsynchronized lazy; a null result is computed again on the next access.
internal class FastLazyImpl<T>(private val initializer: () -> T) : Lazy<T> {
    private var _value: T? = null

    /**
     * A stored null looks the same as "not computed yet", so it never counts as initialized.
     */
    override fun isInitialized(): Boolean = _value != null

    override val value: T get() {
        if (!isInitialized()) {
            _value = initializer()
        }
        // Unchecked cast; with a nullable T this returns the null the initializer produced.
        return _value as T
    }

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
