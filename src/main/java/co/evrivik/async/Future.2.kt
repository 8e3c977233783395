package co.evrivik.async

import co.evrivik.functional.Try
import co.evrivik.functional.or

fun <T, U> Future<Try<out T>>.mapTry(mapper: (T) -> U): Future<Try<U>> {
    return map { it.map(mapper) }
}

fun <T, U> Future<Try<out T>>.mapTryFlat(mapper: (T) -> Try<out U>): Future<Try<U>> {
    return map { it.flatMap(mapper) }
}

fun <T, U> Future<Try<out T>>.flatMapTry(mapper: (T) -> Future<Try<out U>>): Future<Try<U>> {
    return flatMap { it.map(mapper).squash() }
}

fun <T, U> Future<T>.flatMapTryFlat(mapper: (T) -> Try<Future<out U>>): Future<Try<U>> {
    return flatMap { mapper(it).defer() }
}

/**
 * Every Error goes through catcher, so the result carries no Try.
 */
fun <T> Future<Try<out T>>.`catch`(catcher: (Exception) -> T): Future<T> {
    return map {
        when (it) {
            is Try.Value -> it.value
            is Try.Error -> catcher(it.error)
        }
    }
}

fun <T> Future<Try<out T>>.orTry(fn: (Try.Error) -> Try<out T>): Future<Try<T>> {
    return map { or(it, fn) }
}

/**
 * fn only runs for an Error; a Value passes through.
 */
fun <T> Future<Try<out T>>.orTryFlat(fn: (Try.Error) -> Future<Try<out T>>): Future<Try<T>> {
    return flatMap {
        when (it) {
            is Try.Value -> Future(it)
            is Try.Error -> fn(it)
        }
    }
}

/**
 * A Value's future is mapped to successes; an Error skips it and is rewrapped unchanged.
 */
fun <T> Try<Future<out T>>.defer(): Future<Try<T>> {
    return when (this) {
        is Try.Value -> value.map { Try.success(it) }
        is Try.Error -> Future(this)
    }
}

/**
 * An Error becomes a Future of itself, so failure needs no inner future.
 */
fun <T> Try<Future<Try<out T>>>.squash(): Future<Try<T>> {
    return when (this) {
        is Try.Value -> value
        is Try.Error -> Future(this)
    }
}

fun <T> List<Future<out T>>.all(): Future<List<T>> = Future.all(this)

fun <T> List<Future<Try<out T>>>.tryAll(): Future<Try<List<T>>> {
    return Future.all(this).map { Try.all(it) }
}
