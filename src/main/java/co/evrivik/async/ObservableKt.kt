/*
 * Extension helpers for streams of Try results, so a failure travels as a Try.Error value through
 * map and flatMap chains instead of ending the stream. Mappers run only on Try.Value contents.
 * Errors are rewrapped with Observable(...) where flatMap needs a stream, and catch, orTry and
 * orTryFlat turn them back into values.
 */
package co.evrivik.async

import co.evrivik.functional.Try
import co.evrivik.functional.or

fun<T, U> Observable<Try<T>>.mapTry(mapper: (T) -> U): Observable<Try<U>> {
    return this.map { it.map(mapper) }
}

fun<T, U> Observable<Try<T>>.mapTryFlat(mapper: (T) -> Try<U>): Observable<Try<U>> {
    return this.map { it.flatMap(mapper) }
}

fun<T, U> Observable<Try<T>>.flatMapTry(mapper: (T) -> Observable<Try<U>>): Observable<Try<U>> {
    return this.flatMap {
        // it.map(mapper) gives a Try holding the inner Observable. A Value is flattened directly,
        // while an Error is wrapped so flatMap still receives an Observable.
        when (val res = it.map(mapper)) {
            is Try.Value -> res.value
            is Try.Error -> Observable(res)
        }
    }
}

fun<T, U> Observable<T>.flatMapTryFlat(mapper: (T) -> Try<Observable<U>>): Observable<Try<U>> {
    return this.flatMap {
        when (val res = mapper(it)) {
            is Try.Value -> res.value.map { Try.success(it) }
            is Try.Error -> Observable(res)
        }
    }
}

/**
 * Unwraps every Try and replaces each error with catcher's result, so the output carries plain
 * values.
 */
fun<T> Observable<Try<T>>.catch(catcher: (Exception) -> T): Observable<T> {
    return this.map {
        when (it) {
            is Try.Value -> it.value
            is Try.Error -> catcher(it.error)
        }
    }
}

fun<T> List<Observable<Try<T>>>.tryAll(): Observable<Try<List<T>>> {
    return Observable.all(this).map { Try.all(it) }
}

fun<T> Observable<Try<T>>.orTry(fn: (Try.Error) -> Try<T>): Observable<Try<T>> {
    return this.map { it.or(fn) }
}

fun<T> Observable<Try<T>>.orTryFlat(fn: (Try.Error) -> Observable<Try<T>>): Observable<Try<T>> {
    return this.flatMap {
        when (it) {
            is Try.Value -> Observable(it)
            is Try.Error -> fn(it)
        }
    }
}

fun<T> Try<Observable<T>>.defer(): Observable<Try<T>> {
    return when (this) {
        is Try.Value -> this.value.map { Try.success(it) }
        is Try.Error -> Observable(this)
    }
}

fun<T> List<Observable<T>>.all(): Observable<List<T>> {
    return Observable.all(this)
}
