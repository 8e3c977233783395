/*
 * Builds typed combinations of one to eight observables. Each overload packs its arguments into a
 * list in parameter order, passes that list to the list-based Observable.all, and maps every list
 * it emits into a tuple of the same arity. Element i of an emitted list is read back as the type
 * of parameter _i, so each argument's position in listOf must match its index in the tuple call.
 */
package co.evrivik.async

import co.evrivik.functional.Tuple1
import co.evrivik.functional.Tuple2
import co.evrivik.functional.Tuple3
import co.evrivik.functional.Tuple4
import co.evrivik.functional.Tuple5
import co.evrivik.functional.Tuple6
import co.evrivik.functional.Tuple7
import co.evrivik.functional.Tuple8
import co.evrivik.functional.tuple

/**
 * Convenience functions to create complex reactive observables.
 */

fun <T0> Observable.Companion.all(_0: Observable<out T0>): Observable<Tuple1<T0>> {
    // Even a single source goes through the list form, so each emitted one-item list becomes a
    // Tuple1.
    return Observable.all(listOf(_0)).map { tuple(it[0] as T0) }
}

fun <T0, T1> Observable.Companion.all(_0: Observable<out T0>, _1: Observable<out T1>): Observable<Tuple2<T0, T1>> {
    // The casts are unchecked because T0 and T1 are erased at runtime; a wrong type only fails
    // when a caller reads the value as its concrete type.
    return Observable.all(listOf(_0, _1)).map { tuple(it[0] as T0, it[1] as T1) }
}

fun <T0, T1, T2> Observable.Companion.all(_0: Observable<out T0>, _1: Observable<out T1>, _2: Observable<out T2>): Observable<Tuple3<T0, T1, T2>> {
    return Observable.all(listOf(_0, _1, _2)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2) }
}

fun <T0, T1, T2, T3> Observable.Companion.all(_0: Observable<out T0>, _1: Observable<out T1>, _2: Observable<out T2>, _3: Observable<out T3>): Observable<Tuple4<T0, T1, T2, T3>> {
    return Observable.all(listOf(_0, _1, _2, _3)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3) }
}

fun <T0, T1, T2, T3, T4> Observable.Companion.all(_0: Observable<out T0>, _1: Observable<out T1>, _2: Observable<out T2>, _3: Observable<out T3>, _4: Observable<out T4>): Observable<Tuple5<T0, T1, T2, T3, T4>> {
    // With five sources, an emitted list [a, b, c, d, e] maps to tuple(a, b, c, d, e), so it[4]
    // lands in the fifth slot.
    return Observable.all(listOf(_0, _1, _2, _3, _4)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4) }
}

fun <T0, T1, T2, T3, T4, T5> Observable.Companion.all(_0: Observable<out T0>, _1: Observable<out T1>, _2: Observable<out T2>, _3: Observable<out T3>, _4: Observable<out T4>, _5: Observable<out T5>): Observable<Tuple6<T0, T1, T2, T3, T4, T5>> {
    return Observable.all(listOf(_0, _1, _2, _3, _4, _5)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5) }
}

fun <T0, T1, T2, T3, T4, T5, T6> Observable.Companion.all(_0: Observable<out T0>, _1: Observable<out T1>, _2: Observable<out T2>, _3: Observable<out T3>, _4: Observable<out T4>, _5: Observable<out T5>, _6: Observable<out T6>): Observable<Tuple7<T0, T1, T2, T3, T4, T5, T6>> {
    return Observable.all(listOf(_0, _1, _2, _3, _4, _5, _6)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6) }
}

fun <T0, T1, T2, T3, T4, T5, T6, T7> Observable.Companion.all(_0: Observable<out T0>, _1: Observable<out T1>, _2: Observable<out T2>, _3: Observable<out T3>, _4: Observable<out T4>, _5: Observable<out T5>, _6: Observable<out T6>, _7: Observable<out T7>): Observable<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> {
    // Eight is the largest arity here; more sources would have to use the list form directly and
    // index its lists by hand.
    return Observable.all(listOf(_0, _1, _2, _3, _4, _5, _6, _7)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6, it[7] as T7) }
}
