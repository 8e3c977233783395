/*
 * Holds either a computed value or the Exception that stopped it, as the subclasses Value and
 * Error. Every mapping method runs its mapper only on a Value and hands an Error back unchanged;
 * this fits any target type because Error is a Try<Nothing>. The companion builds instances by
 * running a block and catching what it throws, and all gathers a list of results into one.
 */
package co.evrivik.functional

sealed class Try<out T> {
    data class Value<out T>(val value: T) : Try<T>()
    data class Error(val error: Exception) : Try<Nothing>() {
        constructor(message: String) : this(Exception(message))
    }

    inline fun <U> flatMap(mapper: (T) -> Try<U>): Try<U> {
        return when (this) {
            is Value -> mapper(value)
            is Error -> this
        }
    }

    /**
     * Keeps the input next to the mapper's result: Value(2) with a mapper giving Value("b") yields
     * Value(Tuple2(2, "b")). An Error from the mapper is passed on as is.
     */
    internal inline fun <U> flatZipMap(mapper: (T) -> Try<U>): Try<Tuple2<T, U>> {
        return when (this) {
            is Value -> mapper(value).map { Tuple2(value, it)}
            is Error -> this
        }
    }

    fun <U> map(mapper: (T) -> U): Try<U> {
        return when (this) {
            is Value -> Value(mapper(value))
            is Error -> this
        }
    }

    /**
     * Like map but pairs the input with its result: Value(3) mapped by doubling gives
     * Value(Tuple2(3, 6)).
     */
    internal inline fun <U> zipMap(mapper: (T) -> U): Try<Tuple2<T, U>> {
        return when (this) {
            is Value -> Value(Tuple2(value, mapper(value)))
            is Error -> this
        }
    }

    val optional: T?
        get() {
            return when (this) {
                is Value -> value
                is Error -> null
            }
        }

    val exception: Exception?
        get() {
            return when (this) {
                is Value -> null
                is Error -> error
            }
        }

    val bool: Boolean
        get() {
            return when (this) {
                is Value -> true
                is Error -> false
            }
        }

    fun getOrThrow(): T {
        return when (this) {
            is Value -> value
            is Error -> throw error
        }
    }

    companion object {
        /**
         * Catches only Exception, so other Throwables thrown by fn escape to the caller instead of
         * becoming an Error.
         */
        inline operator fun <T> invoke(fn: () -> T): Try<T> {
            return try {
                Value(fn())
            } catch (e: Exception) {
                Error(e)
            }
        }

        inline operator fun <T> invoke(errorContext: String, fn: () -> T): Try<T> {
            return try {
                Value(fn())
            } catch (e: Exception) {
                // The new message is the context, a colon and the cause's toString, and the
                // original stays attached as the cause. For example, context "load" around an
                // IOException("x") reads "load: java.io.IOException: x".
                Error(Exception("$errorContext: $e", e))
            }
        }

        fun <T> success(value: T): Try<T> {
            return Value(value)
        }

        fun <T> error(exception: Exception): Try<T> {
            return Error(exception)
        }

        fun <T> error(message: String): Try<T> {
            return Error(message)
        }

        fun <T> all(items: List<Try<T>>): Try<List<T>> {
            val result = mutableListOf<T>()
            // Returns the first Error found and reads no later items, so [Value(1), Error(a),
            // Error(b)] gives Error(a). An empty list gives a Value holding an empty list.
            for (item in items) {
                when (item) {
                    is Try.Value -> result.add(item.value)
                    is Try.Error -> return item
                }
            }

            return Value(result)
        }
    }
}
