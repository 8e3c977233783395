/*
 * Adds Future.all overloads for one to eight futures with separate types. Each overload puts its
 * arguments in a list, hands the list to the list-based all, and maps the resulting list into a
 * typed tuple. Position i in that list becomes tuple field i, so every overload depends on the
 * list overload keeping the arguments' order.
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

////////////////////////////////////////////////////////////////////////////////
// Future helpers.
////////////////////////////////////////////////////////////////////////////////

fun <T0> Future.Companion.all(
        _0: Future<out T0>
): Future<Tuple1<T0>> {
    // With one argument the list's element type is already T0, so no cast is needed here.
    return all(listOf(_0)).map { tuple(it[0]) }
}

fun <T0, T1> Future.Companion.all(
        _0: Future<out T0>,
        _1: Future<out T1>
): Future<Tuple2<T0, T1>> {
    // listOf infers a common supertype for futures of different types, so each element is cast
    // back to its own type parameter. Because of erasure these casts are unchecked on the JVM, and
    // a mismatch would only surface where the value is later used.
    return all(listOf(_0, _1)).map { tuple(it[0] as T0, it[1] as T1) }
}

fun <T0, T1, T2> Future.Companion.all(
        _0: Future<out T0>,
        _1: Future<out T1>,
        _2: Future<out T2>
): Future<Tuple3<T0, T1, T2>> {
    return all(listOf(_0, _1, _2)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2) }
}

fun <T0, T1, T2, T3> Future.Companion.all(
        _0: Future<out T0>,
        _1: Future<out T1>,
        _2: Future<out T2>,
        _3: Future<out T3>
): Future<Tuple4<T0, T1, T2, T3>> {
    // Follows the same pattern as the two-argument overload, with index 3 read as the fourth
    // argument's result.
    return all(listOf(_0, _1, _2, _3)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3) }
}

fun <T0, T1, T2, T3, T4> Future.Companion.all(
        _0: Future<out T0>,
        _1: Future<out T1>,
        _2: Future<out T2>,
        _3: Future<out T3>,
        _4: Future<out T4>
): Future<Tuple5<T0, T1, T2, T3, T4>> {
    return all(listOf(_0, _1, _2, _3, _4)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4) }
}

fun <T0, T1, T2, T3, T4, T5> Future.Companion.all(
        _0: Future<out T0>,
        _1: Future<out T1>,
        _2: Future<out T2>,
        _3: Future<out T3>,
        _4: Future<out T4>,
        _5: Future<out T5>
): Future<Tuple6<T0, T1, T2, T3, T4, T5>> {
    return all(listOf(_0, _1, _2, _3, _4, _5)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5) }
}

fun <T0, T1, T2, T3, T4, T5, T6> Future.Companion.all(
        _0: Future<out T0>,
        _1: Future<out T1>,
        _2: Future<out T2>,
        _3: Future<out T3>,
        _4: Future<out T4>,
        _5: Future<out T5>,
        _6: Future<out T6>
): Future<Tuple7<T0, T1, T2, T3, T4, T5, T6>> {
    return all(listOf(_0, _1, _2, _3, _4, _5, _6)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6) }
}

fun <T0, T1, T2, T3, T4, T5, T6, T7> Future.Companion.all(
        _0: Future<out T0>,
        _1: Future<out T1>,
        _2: Future<out T2>,
        _3: Future<out T3>,
        _4: Future<out T4>,
        _5: Future<out T5>,
        _6: Future<out T6>,
        _7: Future<out T7>
): Future<Tuple8<T0, T1, T2, T3, T4, T5, T6, T7>> {
    // Eight is the largest arity defined here, so callers with more futures need the list-based
    // all and its untyped list result.
    return all(listOf(_0, _1, _2, _3, _4, _5, _6, _7)).map { tuple(it[0] as T0, it[1] as T1, it[2] as T2, it[3] as T3, it[4] as T4, it[5] as T5, it[6] as T6, it[7] as T7) }
}
