/*
 * Adds ways to leave or recover from a Try and to branch on two Try results at once. The JvmName
 * annotation makes Java callers find these functions in a class named TryKt. Every function is
 * inline and passes a Value through or returns its contents.
 */
@file:JvmName("TryKt")

package co.evrivik.functional

inline fun <T> Try<T>.`catch`(catcher: (Exception) -> T): T {
    return when (this) {
        is Try.Value -> this.value
        is Try.Error -> catcher(this.error)
    }
}


inline fun <T> Try<T>.catchError(catcher: (Try.Error) -> T): T {
    return when (this) {
        is Try.Value -> this.value
        is Try.Error -> catcher(this)
    }
}

inline fun <T> Try<T>.or(fn: (Try.Error) -> Try<T>): Try<T> {
    return when (this) {
        is Try.Value -> this
        is Try.Error -> fn(this)
    }
}

inline fun <T> Try<Try<T>>.flatten(): Try<T> {
    return when (this) {
        is Try.Value -> this.value
        is Try.Error -> this
    }
}

/**
 * Picks one of four callbacks by which results hold values, e.g. a Value then an Error calls
 * first.
 */
inline fun <T, U, R> Tuple2<Try<T>, Try<U>>.matchCombinations(
    both: (T, U) -> R,
    first: (T, Try.Error) -> R,
    second: (Try.Error, U) -> R,
    none: (Try.Error, Try.Error) -> R
): R {
    return when (_0) {
        is Try.Value -> {
            when (_1) {
                is Try.Value -> both(_0.value, _1.value)
                is Try.Error -> first(_0.value, _1)
            }
        }
        is Try.Error -> {
            when (_1) {
                is Try.Value -> second(_0, _1.value)
                is Try.Error -> none(_0, _1)
            }
        }
    }
}
